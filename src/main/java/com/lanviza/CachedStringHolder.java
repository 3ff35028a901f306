/*
 * Holds a single private static string field that starts as null.
 */
package com.lanviza;

public final class CachedStringHolder {
	private static String cachedValue = null;
}
