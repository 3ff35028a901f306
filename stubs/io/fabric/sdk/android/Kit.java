// Small stand-in for the outside library io.fabric.sdk.android (Fabric), which no registry serves
// here. It holds only the members the app and the Crashlytics stand-in use.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A part that Fabric starts with the application context.
 */
public abstract class Kit {

    protected abstract void onStart(Context context);
}
