/*
 * Keeps recycled samples on a stack linked through their next fields; obtain pops the most recent
 * one, or allocates when empty.
 */
package com.lanviza;

/**
 * Pool of reusable sample nodes
 */
final class SamplePool {
    private ShakeSample head;

    final void recycle(ShakeSample node) {
        node.next = head;
        head = node;
    }

    final ShakeSample obtain() {
        if (null == head) {
            return new ShakeSample();
        }
        ShakeSample element = head;
        head = element.next;
        return element;
    }
}
