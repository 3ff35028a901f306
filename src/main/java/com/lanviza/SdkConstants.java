/*
 * Holds the public log tag used by the SDK's log calls, plus private build and version strings.
 */
package com.lanviza;

public final class SdkConstants {

	public static final String logTag = "TESTFAIRYSDK";
	private static String buildId = "20160301-1ce8ffa9";
	private static String agentName = "LanviZa-Agent-20160301-1ce8ffa9";
	private static String sdkVersion = "0.0.9";
}
