/*
 * Static accessors for the app's private preferences: one-shot warning flags, the mirror-mode
 * purchase flag, the camera data version and the time of the last camera data update. Each call
 * fetches the preferences afresh from the given context, and every write goes through
 * SharedPreferencesCompat.apply. The stored update time also feeds two derived values: a short
 * date-time string and the whole days left before the next update is due.
 */
package com.obvara.android.speed.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

/**
 * The app's settings and flags in the "AlertRanges" preferences.
 */
public class SharedPrefsHelper {

    private static final String KEY_MIRROR_WARNING_DONE = "mirrorWarningDone";
    private static final String KEY_SERVICE_WARNING_DONE = "serviceWarningDone";
    private static final String KEY_MIRROR_MODE_BOUGHT = "mirrorModeBought";
    private static final String KEY_CURRENT_DATA_VERSION = "currentDataVersion";

    /**
     * Stored-time default that means no update has happened; getDaysToUpdate checks for it before
     * doing any arithmetic with the time.
     */
    private static final long NEVER_UPDATED = -1L;
    private static final long DAY = 1000L * 60 * 60 * 24;
    /**
     * Camera data is downloaded at most once in this time, as CameraUpdaterService does.
     */
    private static final long UPDATE_INTERVAL = DAY;

    private static SharedPreferences prefs(Context context) {
        // The same preferences file that Util reads the audio alert setting from.
        return context.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isMirrorWarningDone(Context context) {
        return prefs(context).getBoolean(KEY_MIRROR_WARNING_DONE, false);
    }

    public static void setMirrorWarningDone(Context context, boolean done) {
        SharedPreferencesCompat.apply(prefs(context).edit().putBoolean(KEY_MIRROR_WARNING_DONE, done));
    }

    public static boolean isServiceWarningDone(Context context) {
        return prefs(context).getBoolean(KEY_SERVICE_WARNING_DONE, false);
    }

    public static void setServiceWarningDone(Context context, boolean done) {
        SharedPreferencesCompat.apply(prefs(context).edit().putBoolean(KEY_SERVICE_WARNING_DONE, done));
    }

    public static boolean isMirrorModeBought(Context context) {
        return prefs(context).getBoolean(KEY_MIRROR_MODE_BOUGHT, false);
    }

    public static void saveMirrorModeBought(Context context) {
        SharedPreferencesCompat.apply(prefs(context).edit().putBoolean(KEY_MIRROR_MODE_BOUGHT, true));
    }

    /**
     * Mirror mode has no trial: it is available only once bought.
     */
    public static boolean isMirrorModeAvailable(Context context) {
        return isMirrorModeBought(context);
    }

    public static void saveLastUpdateTime(Context context) {
        // Stamps the current wall-clock time, which getDaysToUpdate later measures from.
        SharedPreferencesCompat.apply(prefs(context).edit().putLong(Constants.PREFS_KEY_LAST_UPDATE,
                System.currentTimeMillis()));
    }

    /**
     * @return the time of the last camera data update in ms, or -1 when there was none
     */
    public static long getLastUpdateTimeValue(Context context) {
        return prefs(context).getLong(Constants.PREFS_KEY_LAST_UPDATE, NEVER_UPDATED);
    }

    public static String getLastUpdateTimeString(Context context) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(getLastUpdateTimeValue(context)));
    }

    /**
     * Whole days, rounded up, until the next camera data update is due; 0 when it is due now.
     */
    public static int getDaysToUpdate(Context context) {
        long lastUpdate = getLastUpdateTimeValue(context);
        // Never updated counts as due now, so 0 days.
        if (lastUpdate == NEVER_UPDATED) {
            return 0;
        }
        long left = lastUpdate + UPDATE_INTERVAL - System.currentTimeMillis();
        // Adding DAY - 1 before dividing rounds up. Updated 1 hour ago leaves 23 hours, and (23 h
        // + 24 h - 1 ms) / 24 h gives 1. Updated 30 hours ago leaves a negative value, so the
        // result is 0.
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    public static long getCurrentDataVersion(Context context) {
        // Defaults to 0 while no data version has been saved.
        return prefs(context).getLong(KEY_CURRENT_DATA_VERSION, 0);
    }

    public static void saveCurrentDataVersion(Context context, long dataVersion) {
        SharedPreferencesCompat.apply(prefs(context).edit().putLong(KEY_CURRENT_DATA_VERSION, dataVersion));
    }
}
