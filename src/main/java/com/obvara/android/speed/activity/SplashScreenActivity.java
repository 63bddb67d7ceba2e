/*
 * Shows the splash screen for 2000 ms, then opens SpeedActivity and finishes itself. Each onStart
 * posts the delayed start and onStop cancels it, so leaving the screen early opens nothing.
 */
package com.obvara.android.speed.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class SplashScreenActivity extends Activity {
    private Handler handler;
    private static final int SPLASH_TIMEOUT = 2000;

    private Runnable startSpeedActivity = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashScreenActivity.this, SpeedActivity.class));
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        handler = new Handler();
        handler.removeCallbacks(startSpeedActivity);
        handler.postDelayed(startSpeedActivity, SPLASH_TIMEOUT);

    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(startSpeedActivity);
    }
}
