package com.privalio.dstreader.ui;

import android.os.Bundle;

import com.privalio.dstreader.R;
import com.privalio.dstreader.baseclass.BaseActivity;

/**
 * Tells what the app is and how to use it; the text comes from the string resources.
 */
public class InfoActivity extends BaseActivity {

    /**
     * A screen with no state of its own beyond what the base activity sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        initialzeBaseProperty();

        setCustomActionBar(false);
    }
}
