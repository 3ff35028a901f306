/*
 * Dialog key listener that consumes the back key, so a back press does not reach the dialog's own
 * handling; other keys pass through.
 */
package com.lanviza.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    private AutoUpdateActivity activity;

    BackKeyListener(AutoUpdateActivity activity) {
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
