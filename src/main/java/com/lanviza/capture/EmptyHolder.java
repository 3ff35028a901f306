/*
 * An empty package-private final class with no members.
 */
package com.lanviza.capture;

final class EmptyHolder {
}
