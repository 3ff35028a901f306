/*
 * Stateless bridge that hands each uncaught exception to the static
 * GlobalCrashHandler.handleCrash.
 */
package com.lanviza.crash;

final class GlobalCrashHandlerProxy implements Thread.UncaughtExceptionHandler {
    GlobalCrashHandlerProxy() { }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable error) {
        GlobalCrashHandler.handleCrash(thread, error);
    }
}
