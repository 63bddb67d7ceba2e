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

    // The camera and ad states, up to the full ad, are the alert states
    private static boolean isAlertState(int state) {
        return (state == UI_STATE_ALERT_RANGE_NORMAL) || (state == UI_STATE_ALERT_RANGE_OVER_SPEED) ||
                (state == UI_STATE_AD_ALERT_RANGE) || (state == UI_STATE_AD_ALERT_WITHOUT_TURN) ||
                (state == UI_STATE_AD_FULL_PAGE_VIEW);
    }

}
