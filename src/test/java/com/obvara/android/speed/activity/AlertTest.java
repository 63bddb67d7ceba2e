/*
 * Robolectric tests that launch the speed screen through the Phone helper and feed it eastbound
 * GPS fixes, placed with west, to drive the camera and coffee-ad alert states. Each check reads
 * the activity's uiState and the texts, colours and visibility of its views. Sound is counted
 * rather than heard: every MediaPlayer the app creates is recorded in sounds, so the list size
 * equals the number of alerts played.
 */
package com.obvara.android.speed.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvara.android.speed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import stubs.Phone;

/**
 * Camera alerts and coffee ads on the speed screen (jobs 3 and 4), driven past the bundled data:
 * camera 1 at 59.43, 24.75 facing east (limit 70), the coffee ad at 59.44, 24.80 facing east with
 * its shop at 59.44, 24.805.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private final Phone phone = new Phone();
    private final List<MediaPlayer> sounds = new ArrayList<MediaPlayer>();

    /** Longitude that many metres west of lon, at latitude lat. */
    public static double west(double lat, double lon, double metres) {
        // One degree of longitude spans about 111320 m times the cosine of the latitude. At 59.43
        // that is about 56600 m, so 900 m west is about 0.0159 degrees.
        return lon - metres / (111320 * Math.cos(Math.toRadians(lat)));
    }

    private SpeedActivity launch() {
        // The listener is registered before launching so that no player created during start-up is
        // missed.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                sounds.add(player);
            }
        });
        return (SpeedActivity) phone.launch();
    }

    private static int metres(SpeedActivity activity) {
        // The distance label ends in " m", so stripping that suffix leaves whole metres.
        return Integer.parseInt(((TextView) activity.findViewById(R.id.txt_distance)).getText().toString().replace(" m", ""));
    }

    private static int color(SpeedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void cameraAheadShowsLimitAndCountdownRedOverGreenUnderWithOneSound() {
        SpeedActivity activity = launch();
        // At 900 m before camera 1, heading east (bearing 90) at 90 against its limit of 70, the
        // screen enters the over-speed state and shows the approach speed in red.
        phone.fix(59.43, west(59.43, 24.75, 900), 90f, 90);
        assertEquals(SpeedActivity.UI_STATE_ALERT_RANGE_OVER_SPEED, activity.uiState);
        assertEquals("70", ((TextView) activity.findViewById(R.id.txt_speed_limit)).getText().toString());
        assertTrue(activity.findViewById(R.id.speed_limit_container).isShown());
        assertEquals("90", ((TextView) activity.findViewById(R.id.txt_speed_approach)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), color(activity, R.id.txt_speed_approach));
        int first = metres(activity);
        // With no new fix, the distance label keeps counting down toward the camera while staying
        // above 0.
        phone.wait(500);
        int later = metres(activity);
        assertTrue(first + " then " + later, later < first && later > 0);
        ProgressBar bar = activity.findViewById(R.id.progress_distance);
        assertEquals(1000, bar.getMax());
        // The bar spans 1000 and fills as the camera nears, so progress plus the metres left
        // always equals 1000.
        assertEquals(1000 - later, bar.getProgress());

        // At 60, under the limit, the alert stays but turns green. This second fix in range plays
        // no second sound, and a CAMERA_ALERT event is logged.
        phone.fix(59.43, west(59.43, 24.75, 850), 60f, 90);
        assertEquals(SpeedActivity.UI_STATE_ALERT_RANGE_NORMAL, activity.uiState);
        assertEquals(activity.getResources().getColor(R.color.green), color(activity, R.id.txt_speed_approach));
        assertEquals(1, sounds.size());
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").toString().contains("CAMERA_ALERT"));

        // 24.7505 lies just east of the camera, so the car has passed it and the limit box hides.
        phone.fix(59.43, 24.7505, 60f, 90);
        assertEquals(SpeedActivity.UI_STATE_NORMAL, activity.uiState);
        assertFalse(activity.findViewById(R.id.speed_limit_container).isShown());
        assertEquals(activity.getResources().getColor(R.color.speed_default), color(activity, R.id.txt_speed));
    }

    @Test
    public void approachCountdownStopsWhenTheCarStandsStill() {
        SpeedActivity activity = launch();
        phone.fix(59.43, west(59.43, 24.75, 900), 60f, 90);
        // A repeated identical fix means the car has not moved, so the countdown must hold even
        // though the fix reports 60.
        phone.fix(59.43, west(59.43, 24.75, 900), 60f, 90);
        int first = metres(activity);
        phone.wait(500);
        assertEquals(first, metres(activity));
    }

    @Test
    public void noSoundWithAudioAlertsOff() {
        // Turns audio alerts off in the same preferences file the app reads. The alert state is
        // still reached, but no player is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("AlertRanges", Context.MODE_PRIVATE)
                .edit().putBoolean("audioAlert", false).commit();
        SpeedActivity activity = launch();
        phone.fix(59.43, west(59.43, 24.75, 900), 90f, 90);
        assertEquals(SpeedActivity.UI_STATE_ALERT_RANGE_OVER_SPEED, activity.uiState);
        assertTrue(sounds.isEmpty());
    }

    @Test
    public void coffeeAdFromAlertThroughTurnNoticeToFullAdAndItsClose() {
        SpeedActivity activity = launch();
        // At 300 m before the ad point, the notice names the distance and the right turn, and one
        // sound plays.
        phone.fix(59.44, west(59.44, 24.80, 300), 60f, 90);
        assertEquals(SpeedActivity.UI_STATE_AD_ALERT_RANGE, activity.uiState);
        TextView road = activity.findViewById(R.id.txt_ad_offer_road);
        assertTrue(road.isShown());
        assertEquals("Coffee 300 m ahead, turn right", road.getText().toString());
        assertTrue(activity.findViewById(R.id.ad_turn_icon).isShown());
        assertEquals(activity.getResources().getColor(R.color.coffee), color(activity, R.id.txt_distance));
        assertEquals(1, sounds.size());

        // Just past the ad point but still before the shop, the notice stays while the turn icon
        // hides.
        phone.fix(59.44, 24.8005, 60f, 90);
        assertEquals(SpeedActivity.UI_STATE_AD_ALERT_WITHOUT_TURN, activity.uiState);
        assertTrue(road.isShown());
        assertFalse(activity.findViewById(R.id.ad_turn_icon).isShown());

        // About 90 m before the shop, at 20, the full-page ad opens with its offer, description
        // and code word.
        phone.fix(59.44, 24.8034, 20f, 90);
        assertEquals(SpeedActivity.UI_STATE_AD_FULL_PAGE_VIEW, activity.uiState);
        assertTrue(activity.findViewById(R.id.container_full_ad).isShown());
        assertEquals("Coffee -20%", ((TextView) activity.findViewById(R.id.txt_full_ad_offer)).getText().toString());
        assertEquals("Fresh coffee and buns, on the right after the turn",
                ((TextView) activity.findViewById(R.id.txt_full_ad_description)).getText().toString());
        assertEquals("SAY THE CODE WORD AT THE COUNTER",
                ((TextView) activity.findViewById(R.id.txt_full_ad_codename_description)).getText().toString());
        assertEquals("\"Fast lane\"", ((TextView) activity.findViewById(R.id.txt_full_ad_codename)).getText().toString());

        // Closing the ad returns the screen to normal, and a further fix nearer the shop does not
        // bring the ad back.
        phone.tap(activity.findViewById(R.id.btn_close_ad));
        assertEquals(SpeedActivity.UI_STATE_NORMAL, activity.uiState);
        assertEquals(View.GONE, activity.findViewById(R.id.container_full_ad).getVisibility());
        phone.fix(59.44, 24.8035, 20f, 90);
        assertEquals(SpeedActivity.UI_STATE_NORMAL, activity.uiState);
    }
}
