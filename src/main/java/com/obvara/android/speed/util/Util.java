/*
 * Static helpers for the speed screen: checking that GPS is on, keying and testing whether the
 * alert for a camera or ad has already played, playing the alert sound when audio alerts are
 * enabled, and dimming or restoring the system bars.
 */
package com.obvara.android.speed.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;

import com.obvara.android.speed.R;

import ee.fentalix.scrolls.Log;

public class Util {

    private static final Log log = Log.getInstance(Util.class);

    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The key that marks the alert as played for this camera or ad: its coordinates.
     */
    public static String alertAlreadyPlayedFor(Location camera) {
        // The key is the two coordinates joined by a comma; for example 59.43 and 24.75 give
        // "59.43,24.75", so any place with the same coordinates maps to the same key.
        return camera.getLatitude() + "," + camera.getLongitude();
    }

    public static boolean isAlertAlreadyPlayedFor(String alertPlayedFor, Location camera) {
        // A null stored key never matches, since String.equals returns false for null.
        return alertAlreadyPlayedFor(camera).equals(alertPlayedFor);
    }

    /**
     * Plays the camera (type 0) or the ad (type 1) sound, when audio alerts are on.
     */
    public static void playAlertRangeNotification(Context context, int type) {
        // With no stored setting, audio alerts count as on.
        if (!context.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(Constants.PREFS_KEY_AUDIO_ALERT, true)) {
            return;
        }
        // Any type other than 1 plays the camera alert sound.
        MediaPlayer player = MediaPlayer.create(context, type == 1 ? R.raw.adsound : R.raw.alertsound);
        if (player == null) {
            log.w("playAlertRangeNotification: can't play sound of type " + type);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Each player releases itself when its sound ends, since no reference to it is
                // kept.
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Dims the system bars.
     */
    public static void setLightsOff(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public static void setLightsOn(Window window) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears the low-profile flag together with any
        // other visibility flags.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
