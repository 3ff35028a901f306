/*
 * Handles a pick from the email chooser dialog. A row inside the email list submits that address,
 * and any later row opens account settings. The dialog is dismissed either way.
 */
package com.lanviza.activities;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.KeyValuePair;

import java.util.List;

final class EmailPickClickListener implements DialogInterface.OnClickListener {
    private WelcomeActivity activity;
    private ArrayAdapter adapter;
    private List emails;

    EmailPickClickListener(WelcomeActivity activity, List emails, ArrayAdapter adapter) {
        this.activity = activity;
        this.emails = emails;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // With two emails, rows 0 and 1 submit an address and row 2 opens settings.
        if (id >= emails.size()) {
            activity.openAddAccountSettings();
        } else {
            String email = (String) adapter.getItem(id);
            Log.v("TESTFAIRYSDK", "You have selected email " + email);
            activity.submitEmailWithWait(email);
        }
        KeyValuePair.dismissDialog(dialog);
    }
}
