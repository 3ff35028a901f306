/*
 * An empty final class, visible only within its package, with no members.
 */
package com.lanviza.core;

final class Unused {
}
