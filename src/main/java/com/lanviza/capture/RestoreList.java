/*
 * A raw list of objects that runRestores later casts to Restorable and restores in order.
 */
package com.lanviza.capture;

import java.util.ArrayList;
import java.util.List;

final class RestoreList {
    public List items;

    RestoreList() {
        this.items = new ArrayList();
    }
}
