/*
 * Forwards every uncaught exception to its owner's handleCrash, giving CrashHandler a distinct
 * handler object to install and compare against.
 */
package com.lanviza.crash;

final class CrashHandlerProxy implements Thread.UncaughtExceptionHandler {
    private CrashHandler owner;

    CrashHandlerProxy(CrashHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable error) {
        owner.handleCrash(thread, error);
    }
}
