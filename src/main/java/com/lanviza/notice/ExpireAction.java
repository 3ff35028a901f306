package com.lanviza.notice;

import android.app.Activity;
import android.content.Intent;

import com.lanviza.activities.WelcomeActivity;

import java.io.Serializable;

/**
 * What to show once the server reports the build as expired. It travels to WelcomeActivity as the
 * "expire" extra, so it and its fields must stay serializable.
 */
public abstract class ExpireAction implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * May run off the UI thread: it only starts WelcomeActivity, whose onCreate calls handle.
     */
    public void show(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        // The key must match the one WelcomeActivity reads; every field of a subclass travels with
        // it, so each must be serializable.
        intent.putExtra("expire", this);
        activity.startActivity(intent);
    }

    /**
     * Shows the notice on the given activity; called on the UI thread.
     */
    public abstract void handle(Activity activity);
}
