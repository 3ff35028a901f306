package com.privalio.dstreader.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.privalio.dstreader.R;
import com.privalio.dstreader.constants.IMenuConstants;

/**
 * Builds the options menu for an activity; the activity reference is kept for menu handling but
 * only the menu-building step uses its inputs here.
 */
public class MenuManager implements IMenuConstants {


    private Activity mActivity;
    private Intent intent;


    public MenuManager(Activity activity) {
        mActivity = activity;
    }


    public boolean onPrepareOptionsMenu(Menu menu) {

        // Adds a single "Info" item with id 2; the value 2 for setShowAsAction is
        // MenuItem.SHOW_AS_ACTION_IF_ROOM.
        menu.add(0, 2, 0, "Info").setIcon(R.drawable.ic_action_info).setShowAsAction(2);
        return true;
    }


}
