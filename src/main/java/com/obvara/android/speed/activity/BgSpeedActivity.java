package com.obvara.android.speed.activity;

public class BgSpeedActivity extends SpeedActivity {

    @Override
    public void onStateChange(int oldState) {
        super.onStateChange(oldState);
        // Restarts the background service only when leaving an alert state for a non-alert one;
        // moving between alert states starts nothing.
        if (isAlertState(oldState) && !isAlertState(uiState)) {
            startBackgroundService(true);
        }
    }

    // UI states 3 to 7 are the alert states
    private static boolean isAlertState(int state) {
        return (state == 3) || (state == 4) ||
                (state == 5) || (state == 6) ||
                (state == 7);
    }

}
