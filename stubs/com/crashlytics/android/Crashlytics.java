// Small stand-in for the outside library com.crashlytics.android (Crashlytics), which no registry
// serves here. It holds only the members the app uses.
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Crash kit: records each uncaught exception's stack trace in a file under the app's files folder
 * ("crashlytics/crash-&lt;ms&gt;.txt") and then hands the exception on to the handler that was there
 * before.
 */
public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        final File folder = new File(context.getFilesDir(), "crashlytics");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    folder.mkdirs();
                    PrintStream out = new PrintStream(new FileOutputStream(
                            new File(folder, "crash-" + System.currentTimeMillis() + ".txt")));
                    out.println("thread: " + thread.getName());
                    ex.printStackTrace(out);
                    out.close();
                } catch (Throwable ignored) {
                    // Recording must never stop the crash from reaching the previous handler.
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
