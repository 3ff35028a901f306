/*
 * Callback that GlobalCrashHandler calls with the uncaught throwable before passing the crash on.
 */
package com.lanviza.crash;

public interface CrashListener {
	public void reportCrash(Throwable error);
}
