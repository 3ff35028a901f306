package com.lanviza.notice;

import android.app.Activity;

/**
 * The build stops recording without showing anything.
 */
public class NoticeNone extends ExpireAction {
    private static final long serialVersionUID = 1L;

    /**
     * Overridden empty so WelcomeActivity is never started for this notice.
     */
    @Override
    public void show(Activity activity) {
    }

    @Override
    public void handle(Activity activity) {
    }
}
