// Small stand-in for the outside library io.fabric.sdk.android (Fabric), which no registry serves
// here. It holds only the members the app calls.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the kits it is given, once per process; later calls return the running instance.
 */
public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
            }
        }
        return singleton;
    }
}
