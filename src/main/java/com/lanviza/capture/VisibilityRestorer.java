/*
 * Records a view's visibility when it is built and reapplies it on restore; only code inside this
 * class can construct it.
 */
package com.lanviza.capture;

import android.view.View;

public final class VisibilityRestorer {

    private int visibility;

    private View view;

    private VisibilityRestorer(View view) {
        this.view = view;
        this.visibility = view.getVisibility();
    }

    public final void restore() {
        view.setVisibility(visibility);
    }


}
