/*
 * Static, process-wide counterpart of CrashHandler. setListener stores a CrashListener and
 * installs a GlobalCrashHandlerProxy as the default uncaught-exception handler, remembering the
 * one it replaced. On the first crash, the listener gets the throwable if one is set, and the
 * crash then goes to the remembered handler. A crash during that handling goes to the handler
 * before that one.
 */
package com.lanviza.crash;

public final class GlobalCrashHandler {
    static boolean handlingCrash = false;
    static Thread.UncaughtExceptionHandler previousHandler = null;
    static Thread.UncaughtExceptionHandler earlierHandler = null;
    static CrashListener listener;
    private static final Thread.UncaughtExceptionHandler defaultHandler = new GlobalCrashHandlerProxy();

    public static boolean isHandlingCrash() {
        return handlingCrash;
    }

    public static void setListener(CrashListener listener) {
        GlobalCrashHandler.listener = listener;

        // When the proxy is still the default, a repeated call only swaps the listener.
        if (Thread.getDefaultUncaughtExceptionHandler() != defaultHandler) {
            earlierHandler = previousHandler;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    static void handleCrash(Thread thread, Throwable error) {
        if (handlingCrash) {
            // A crash inside the crash handler, go to the earlier handler
            (earlierHandler != null ? earlierHandler : previousHandler).uncaughtException(thread, error);
        } else {
            handlingCrash = true;
            if (listener != null) {
                listener.reportCrash(error);
            }

            // Needs setListener to have run at least once; otherwise previousHandler is null here.
            previousHandler.uncaughtException(thread, error);
        }
    }

}
