/*
 * Robolectric tests for the splash screen and the speed screen's states: waiting for the first
 * fix, showing the fix speed, falling back to searching when speed or fixes stop, the GPS-off
 * dialog, and the fading of controls after inactivity. The Phone helper supplies fixes, GPS status
 * events, GPS on and off, touches, dialog answers and the passage of time.
 */
package com.obvara.android.speed.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.GpsStatus;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obvara.android.speed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.Phone;

/** Launch, the speed and its states, and the minimal UI (jobs 1, 2 and 5). */
@RunWith(RobolectricTestRunner.class)
public class SpeedScreenTest {

    private final Phone phone = new Phone();

    @Test
    public void splashOpensTheSpeedScreenAfterTwoSecondsAndFinishes() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Idling 1999 ms starts nothing, while one more millisecond starts the speed screen, which
        // pins the splash delay at exactly 2000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(SpeedActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void showsTheSpeedOfAFixInKmhAndSearchesOnAFixWithoutSpeed() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        // Before any fix, the screen waits for GPS and shows the getting-location panel.
        assertEquals(SpeedActivity.UI_STATE_INIT_GPS, activity.uiState);
        assertTrue(activity.findViewById(R.id.container_getting_location).isShown());

        phone.fix(59.45, 24.60, 50f, 0);
        TextView speed = activity.findViewById(R.id.txt_speed);
        assertEquals(SpeedActivity.UI_STATE_NORMAL, activity.uiState);
        assertEquals("50", speed.getText().toString());
        assertTrue(speed.isShown());

        // A fix without speed switches to searching and resets the shown speed to 0.
        phone.fix(59.45, 24.60, null, 0);
        assertEquals(SpeedActivity.UI_STATE_SEARCHING_GPS, activity.uiState);
        assertEquals("0", speed.getText().toString());
        assertTrue(activity.findViewById(R.id.gps_search_speed).isShown());
    }

    @Test
    public void satelliteStatusWithoutAFixForSixSecondsMeansSearching() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.fix(59.45, 24.60, 50f, 0);
        // A satellite status event right after a fix keeps the normal state.
        phone.gps().sendGpsStatusEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertEquals(SpeedActivity.UI_STATE_NORMAL, activity.uiState);

        // After 6000 ms with no new fix, the next status event marks GPS as searching.
        phone.wait(6000);
        phone.gps().sendGpsStatusEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertEquals(SpeedActivity.UI_STATE_SEARCHING_GPS, activity.uiState);
    }

    @Test
    public void gpsOffAsksToOpenLocationSettingsAndCancelClosesTheApp() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.gpsEnabled(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_enable_gps), shadowOf(dialog).getMessage().toString());
        // The positive answer opens the location source settings in another app and keeps this one
        // running.
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.openedElsewhere.get(0).getAction());
        assertFalse(activity.isFinishing());

        // Turning GPS on and then off again raises the dialog anew, and the negative answer then
        // finishes the activity.
        phone.gpsEnabled(true);
        phone.gpsEnabled(false);
        phone.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsFadeAfterFiveSecondsWithoutTouchAndATouchBringsThemBack() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.fix(59.45, 24.60, 50f, 0);
        View buttons = activity.findViewById(R.id.container_buttons);
        View unit = activity.findViewById(R.id.txt_speed_unit);
        View decor = activity.getWindow().getDecorView();

        // Controls are still fully shown at 4000 ms and fully faded by 6500 ms, with the system
        // bars in low profile.
        phone.wait(4000);
        assertEquals(1f, buttons.getAlpha(), 0f);
        phone.wait(2500);
        assertEquals(0f, buttons.getAlpha(), 0f);
        assertEquals(0f, unit.getAlpha(), 0f);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // A touch, followed by time for the fade to run, brings the controls back and clears low
        // profile.
        phone.touch();
        phone.wait(1500);
        assertEquals(1f, buttons.getAlpha(), 0f);
        assertEquals(1f, unit.getAlpha(), 0f);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
