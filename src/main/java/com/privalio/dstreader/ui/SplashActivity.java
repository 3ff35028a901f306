package com.privalio.dstreader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.privalio.dstreader.R;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds, so the splash screen stays for three seconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private Context context;
    private Intent intent;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up first, so crashes during splash setup are reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        context = this;
        intializeUI();
    }

    private void intializeUI() {

        handler.postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
			 */
            @Override
            public void run() {

                // This method will be executed once the timer is over
                // Start the main activity
                intent = new Intent(context, DSTActivity.class);
                // The splash activity finishes after the viewer starts, so pressing Back from the
                // viewer does not return to the splash screen.
                startActivity(intent);

                // close this activity
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        // Leaving during the delay (Back) drops the pending start of the viewer.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
