/*
 * Tests background mode end to end through Phone. It launches SpeedActivity, starts the service
 * with a tap, sends GPS readings with phone.fix (latitude, longitude, speed in km/h, bearing) and
 * moves time on with phone.wait. Each test then checks which activity is on top, whether
 * SpeedBackgroundService is running, and which dialogs and notifications were shown. All state
 * flows through Phone, so the order of calls in each test is the order the app sees events.
 */
package com.obvara.android.speed.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import com.obvara.android.speed.R;
import com.obvara.android.speed.activity.AlertTest;
import com.obvara.android.speed.activity.BgSpeedActivity;
import com.obvara.android.speed.activity.SpeedActivity;
import com.obvara.android.speed.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import stubs.Phone;

/** Background mode (job 7), fixes sent through the GPS stand-in, past the bundled camera 1 and coffee ad. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundModeTest {

    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Marking the service warning as done skips the confirmation dialog that the first test meets,
     * so the tap starts the service at once. The running service is returned.
     */
    private SpeedBackgroundService startInBackground() {
        SharedPrefsHelper.setServiceWarningDone(app, true);
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.tap(activity.findViewById(R.id.btn_start_backround_service));
        return phone.service(SpeedBackgroundService.class);
    }

    /**
     * The service compares the minutes of the first and the 60th slow fix. The fixes start 2 s into
     * a minute, so that the 60th, a minute on, falls in the next one.
     */
    private void waitUntilTheStartOfAMinute() {
        // Waits until uptime is 2 s past a minute boundary. At uptime 125000, (62000 − 5000) %
        // 60000 = 57000, which lands on 182000, three minutes and 2 s. At exactly 2 s past a
        // minute the result is 0 and there is no wait.
        phone.wait((int) ((62000 - SystemClock.uptimeMillis() % 60000) % 60000));
    }

    @Test
    public void serviceButtonConfirmsThenRunsTheServiceInTheForegroundAndClosesTheScreen() {
        // No warning flag is set here, so the tap must first show the confirmation dialog.
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.tap(activity.findViewById(R.id.btn_start_backround_service));
        assertEquals(app.getString(R.string.confirm_background_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Accepting must start the service in the foreground with its notification, destroy
        // SpeedActivity and leave nothing on top.
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);

        SpeedBackgroundService service = phone.service(SpeedBackgroundService.class);
        assertNotNull(service);
        assertEquals(app.getString(R.string.background_service_notification),
                shadowOf(service).getLastForegroundNotification().tickerText.toString());
        assertTrue(activity.isDestroyed());
        assertNull(phone.top());
    }

    @Test
    public void aCameraAheadOpensBgSpeedActivityWhichRestartsTheServiceAfterTheAlert() {
        assertNotNull(startInBackground());
        // An east-bound reading at 90 km/h, 900 m before the camera, opens BgSpeedActivity and
        // stops the service.
        phone.fix(59.43, AlertTest.west(59.43, 24.75, 900), 90f, 90);
        BgSpeedActivity screen = (BgSpeedActivity) phone.top();
        assertNotNull(screen);
        assertNull(phone.service(SpeedBackgroundService.class));

        phone.fix(59.43, AlertTest.west(59.43, 24.75, 850), 90f, 90);
        assertTrue(screen.findViewById(R.id.speed_limit_container).isShown());
        // A reading just east of 24.75 is past the camera; it must restart the service and close
        // the screen.
        phone.fix(59.43, 24.7505, 60f, 90);
        assertNotNull(phone.service(SpeedBackgroundService.class));
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void inAdModeTheServiceHandsTheAdOnToTheScreenItOpensAtTheShop() {
        SharedPrefsHelper.setServiceWarningDone(app, true);
        SpeedActivity activity = (SpeedActivity) phone.launch();
        // This reading, 300 m before the ad point at 60 km/h, reaches SpeedActivity while it is
        // still in front; only afterwards is the service started.
        phone.fix(59.44, AlertTest.west(59.44, 24.80, 300), 60f, 90);
        phone.tap(activity.findViewById(R.id.btn_start_backround_service));
        assertNotNull(phone.service(SpeedBackgroundService.class));

        // At this latitude 0.0005° of longitude is about 28 m and 0.0034° about 190 m. Passing the
        // ad point at 60 km/h opens nothing, while slowing to 20 km/h about 190 m on opens the
        // screen.
        phone.fix(59.44, 24.8005, 60f, 90);
        assertNull(phone.top());
        phone.fix(59.44, 24.8034, 20f, 90);
        BgSpeedActivity screen = (BgSpeedActivity) phone.top();
        phone.fix(59.44, 24.8035, 20f, 90);
        assertTrue(screen.findViewById(R.id.container_full_ad).isShown());

        // Tapping the full ad hides it, and the service is left running.
        phone.tap(screen.findViewById(R.id.container_full_ad));
        assertFalse(screen.findViewById(R.id.container_full_ad).isShown());
        assertNotNull(phone.service(SpeedBackgroundService.class));
    }

    @Test
    public void gpsTurnedOffOpensTheApp() {
        assertNotNull(startInBackground());
        // Turning GPS off while the service runs brings BgSpeedActivity to the front.
        phone.gpsEnabled(false);
        assertTrue(phone.top() instanceof BgSpeedActivity);
    }

    @Test
    public void aMinuteUnder10KmhPostsTheStoppedNotificationAndStopsTheService() {
        SpeedBackgroundService service = startInBackground();
        waitUntilTheStartOfAMinute();
        // 59 slow readings keep the same service; the 60th must stop it and post notification 100
        // with the stop text.
        for (int i = 0; i < 59; i++) {
            phone.fix(59.45, 24.60, 5f, 0);
        }
        assertSame(service, phone.service(SpeedBackgroundService.class));
        phone.fix(59.45, 24.60, 5f, 0);
        assertNull(phone.service(SpeedBackgroundService.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_stop), shadowOf(notifications).getNotification(100).tickerText.toString());
    }

    @Test
    public void slowFixesAtTwoLightsAnHourApartDoNotStopTheService() {
        SpeedBackgroundService service = startInBackground();
        waitUntilTheStartOfAMinute();
        for (int i = 0; i < 30; i++) {
            phone.fix(59.45, 24.60, 5f, 0);
        }
        // An hour's drive later, the next light is one minute of the hour on.
        phone.wait(3630000);
        for (int i = 0; i < 30; i++) {
            phone.fix(59.45, 24.60, 5f, 0);
        }
        assertSame(service, phone.service(SpeedBackgroundService.class));
    }

    @Test
    public void screenOffRightAfterLeavingStartsTheServiceWithoutClosingAndACameraReopensTheSpeedScreen() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        // Going home and then turning the screen off straight away starts the service without
        // finishing SpeedActivity. A camera ahead then brings a new SpeedActivity to the top, not
        // BgSpeedActivity, and the old one is destroyed.
        phone.home();
        phone.screen(false);
        assertNotNull(phone.service(SpeedBackgroundService.class));
        assertFalse(activity.isFinishing());

        phone.fix(59.43, AlertTest.west(59.43, 24.75, 900), 90f, 90);
        assertEquals(SpeedActivity.class, phone.top().getClass());
        assertTrue(activity.isDestroyed());
    }
}
