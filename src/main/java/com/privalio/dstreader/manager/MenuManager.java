package com.privalio.dstreader.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.privalio.dstreader.R;
import com.privalio.dstreader.constants.IMenuConstants;
import com.privalio.dstreader.ui.InfoActivity;

/**
 * Builds the options menu for an activity and handles its items for that activity.
 */
public class MenuManager implements IMenuConstants {


    private Activity mActivity;
    private Intent intent;


    public MenuManager(Activity activity) {
        mActivity = activity;
    }


    public boolean onPrepareOptionsMenu(Menu menu) {

        menu.add(0, INFO, 0, "Info").setIcon(R.drawable.ic_action_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * The Info item opens the info screen, as the action bar's Info button does.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == INFO) {
            intent = new Intent(mActivity, InfoActivity.class);
            mActivity.startActivity(intent);
            return true;
        }
        return false;
    }

}
