/*
 * One-method contract for objects that undo a change they recorded.
 */
package com.lanviza.capture;

public interface Restorable {

    void restore();
}
