package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An ad view under the ads library's package name, the name by which the SDK finds ad regions. */
public class AdView extends FrameLayout {
    /**
     * Behaves as a plain FrameLayout; only its package and class name matter.
     */
    public AdView(Context context) {
        super(context);
    }
}
