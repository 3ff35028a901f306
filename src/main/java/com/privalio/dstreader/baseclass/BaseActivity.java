package com.privalio.dstreader.baseclass;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.privalio.dstreader.R;
import com.privalio.dstreader.manager.MenuManager;
import com.privalio.dstreader.ui.InfoActivity;
import com.lanviza.LanviZa;

/**
 * Base activity of the project
 * <p>
 * Contains common object initializations for all other activities
 * <p>
 * All other activity should extend this activity directly or indirectly
 */
public class BaseActivity extends Activity {

    public Activity currentActivity;
    public ActionBar actionBar;
    public Intent intent;
    /**
     * MenuManager object responsible for handling all menu related requests
     */
    public MenuManager menuManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Initialize the properties which will be used by child activities
     */
    public void initialzeBaseProperty() {
        currentActivity = this;
        //Inject the butterknife
        ButterKnife.bind(this);

        Log.v("lanviza-checkpoint", "Test OK");
        LanviZa.begin(this, "YOUR_LANVIZA_APP_TOKEN");

        // menuManager and actionBar are only set here, so child activities must call this before
        // using them.
        menuManager = new MenuManager(currentActivity);
        //Get the action bar instance
        actionBar = getActionBar();
        //Set the application main logo
        actionBar.setIcon(R.mipmap.ic_action_bar_logo);
    }

    /**
     * Sets up the custom action bar
     *
     * @param showInfoButton Boolean value indicates whether Info button should show on the custom action bar
     */
    public void setCustomActionBar(boolean showInfoButton) {
        //Disable default properties
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        //prepare the custom action view from XML
        View customActionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_view, null);
        ImageButton infoBtn = (ImageButton) customActionBarView.findViewById(R.id.btnInfo);

        //if show Info button is true then set on click to button
        if (showInfoButton) {
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(currentActivity, InfoActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            infoBtn.setVisibility(View.INVISIBLE);
        }

        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return menuManager.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuManager.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
