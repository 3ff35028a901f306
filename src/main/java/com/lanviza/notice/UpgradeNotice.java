package com.lanviza.notice;

import android.app.Activity;
import android.content.Intent;

import com.lanviza.activities.AutoUpdateActivity;

/**
 * The expired build has a newer version: the auto-update screen downloads and installs it.
 */
public class UpgradeNotice extends ExpireAction {
    private static final long serialVersionUID = 1L;
    private String upgradeUrl;
    private String appName;
    private String newVersion;

    public final void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * Starts the update screen over the given activity and leaves that activity open.
     */
    @Override
    public void handle(Activity activity) {
        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        // The three keys must match those the auto-update screen reads; an unset field goes in as
        // a null extra.
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        activity.startActivity(intent);
    }
}
