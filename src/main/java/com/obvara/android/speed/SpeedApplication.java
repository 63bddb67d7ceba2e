/*
 * Runs one shared GPS subscription for the whole app and passes each location fix and GPS status
 * change to the registered CarLocationListener objects. onCreate sets up logging, the static
 * context, the location manager and a main-looper handler. startLocationUpdates registers with the
 * GPS provider once; later calls only cancel pending stops and replay a recent cached fix.
 * stopLocationUpdatesDelayed posts stopRunnable so that a short gap between users does not restart
 * GPS. The listener list also serves as the lock for the active flag and the cached fix, and the
 * class keeps in-memory purchase flags where null means not yet known.
 */
package com.obvara.android.speed;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obvara.android.speed.util.SharedPrefsHelper;
import com.obvara.android.speed.util.Util;

import ee.fentalix.scrolls.Log;
import ee.fentalix.scrolls.LogImplCat;
import ee.fentalix.scrolls.LogPostImpl;
import ee.fentalix.scrolls.tools.LogHelper;

import java.util.ArrayList;

public class SpeedApplication extends Application implements LocationListener, GpsStatus.Listener {
    /**
     * Status codes passed to onLocationStatusEvent; onGpsStatusChanged and onProviderDisabled map
     * platform events onto them.
     */
    public static final int GPS_STATUS_UNKNOWN = 0;
    public static final int GPS_STATUS_LOC_OK = 1;
    public static final int GPS_STATUS_LOC_LOST = 2;
    public static final int GPS_STATUS_GPS_TURNED_OFF = 3;
    public static final int GPS_STATUS_GPS_TURNED_ON = 4;
    public static boolean mirrorModeEnabled = false;
    public static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public static final Object cameraFileLock = new Object();
    /**
     * Delays in milliseconds for stopLocationUpdatesDelayed: 3000 by default, 30000 for the long
     * variant.
     */
    public static final long STOP_DELAY_DEFAULT = 3 * 1000;
    public static final long STOP_DELAY_LONG = 30 * 1000;

    /**
     * Assigned in onCreate, so getAppContext returns null before the application is created.
     */
    private static Context context;

    private static final int GPS_UPDATE_MINTIME = 1000;
    private static final int GPS_UPDATE_MINDISTANCE = 0;
    /**
     * Sentinel meaning no fix has arrived yet; isLastLocationFreshEnough counts it as fresh.
     */
    private static final long LAST_LOC_TIMESTAMP_NONE = -1L;
    // How old can lastLocation be in milliseconds, so that it is still counted as valid info (if there has been no new location)
    private static final long GPS_LOCATION_TOO_OLD_LIMIT = 6 * 1000L;

    private LocationManager locationManager;
    /**
     * True from requestLocationUpdates until removeUpdates; start and stop read and write it under
     * the locationListeners lock.
     */
    private boolean locationStateActive;
    /**
     * Also the monitor that start, stop and onLocationChanged synchronize on.
     */
    private ArrayList<CarLocationListener> locationListeners;
    private Location locationLast;
    /**
     * Wall-clock time of the last onLocationChanged; stopLocationUpdates clears locationLast but
     * leaves this value.
     */
    private long lastLocationTimeStamp = LAST_LOC_TIMESTAMP_NONE;
    private Handler locationMessageHandler;
    /**
     * Null until setIsMirrorModeBought is called; isMirrorModeBought returns it only when the
     * preferences don't record a purchase.
     */
    private Boolean isMirrorModeBought = null;

    private String mirrorModePriceString = null;

    private Boolean isSubscribed = null;

    private String subscriptionPricing = null;

    private Log log;

    public interface CarLocationListener {
        void onLocationUpdated(Location location);
        void onLocationStatusEvent(int status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Plug in logger
        Log.setImplementation(LogImplCat.class);
        Log.setVerbosity(android.util.Log.VERBOSE);
        LogPostImpl.configure(this, "speed-android");
        // log must be assigned here, before logDeviceInformation below uses it.
        log = Log.getInstance(getClass().getSimpleName());

        context = getApplicationContext();

        logDeviceInformation();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Bound to the main looper, so stopRunnable always runs on the UI thread, whichever thread
        // posted it.
        locationMessageHandler = new Handler(Looper.getMainLooper());
        locationStateActive = false;
        locationListeners = new ArrayList<CarLocationListener>();
        locationLast = null;
    }

    private void logDeviceInformation() {
        log.i("Device: " + LogHelper.getDeviceInfo());
    }

    public void startLocationUpdates() {
        if (locationManager != null) {
            log.d("startLocationUpdates called");
            synchronized (locationListeners) {
                if (locationStateActive) {
                    // If there is already one stop event scheduled, cancel it
                    locationMessageHandler.removeCallbacks(stopRunnable);
                    // If there's already a location, and it is fresh enough, use it immediately
                    if (locationLast != null && isLastLocationFreshEnough()) {
                        // Listeners get a copy, so none of them can change the cached fix.
                        notifyLocationListeners(new Location(locationLast));
                    }
                } else {
                    // Request updates from GPS_PROVIDER:
                    locationLast = null; // Reset (previous) last location to null in order to receive a fresh location
                    // A minimum time of 1000 ms and a minimum distance of 0 mean updates are
                    // limited by time only.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_MINTIME,
                            GPS_UPDATE_MINDISTANCE, this);
                    locationManager.addGpsStatusListener(this);
                    locationStateActive = true;
                }
            }
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            log.d("stopLocationUpdates called");
            synchronized (locationListeners) {
                if (locationStateActive) {
                    locationManager.removeUpdates(this);
                    locationStateActive = false;
                    // Cleared so the next start cannot replay a fix from the previous session.
                    locationLast = null;
                }
            }
        }
    }

    public void stopLocationUpdatesDelayed() {
        stopLocationUpdatesDelayed(STOP_DELAY_DEFAULT);
    }

    /**
     * Each call posts another stop. For example, calls at t=0 and t=1000 with the default delay
     * queue stops for 3000 and 4000; a startLocationUpdates in between removes both, because
     * removeCallbacks drops every posted copy of stopRunnable.
     */
    public void stopLocationUpdatesDelayed(long callDelay) {
        if (locationStateActive) {
            log.d("stopLocationUpdatesDelayed called");
            // Send delayed request to stop the Location updates.
            // Previously scheduled stop requests are not cancelled.
            locationMessageHandler.postDelayed(stopRunnable, callDelay);
        }
    }

    /**
     * One shared instance, so that removeCallbacks in startLocationUpdates can find every pending
     * stop.
     */
    final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            log.d("stopRunnable for location updates started");
            stopLocationUpdates();
        }
    };

    public void addLocationListener(CarLocationListener listener) {
        log.d("addLocationListener called");
        synchronized (locationListeners) {
            // Duplicates are skipped, so each listener is notified once per fix.
            if (!locationListeners.contains(listener)) {
                locationListeners.add(listener);
            }
        }
    }

    public void removeLocationListener(CarLocationListener listener) {
        log.d("removeLocationListener called");
        synchronized (locationListeners) {
            locationListeners.remove(listener);
        }
    }

    public void removeAllLocationListeners() {
        log.d("removeAllLocationListeners called");
        synchronized (locationListeners) {
            locationListeners.clear();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (locationListeners) {
            // Listeners receive the manager's own object, while the cache keeps a copy; the
            // timestamp is set after notification.
            notifyLocationListeners(location);
            locationLast = new Location(location);
            lastLocationTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Both callers hold the locationListeners lock, so the list cannot change while this loop
     * runs.
     */
    private void notifyLocationListeners(Location location) {
        for (CarLocationListener listener : locationListeners) {
            listener.onLocationUpdated(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        log.d("onProviderDisabled: " + provider);
        // Reports the turned-off status only for the GPS provider, and only if Util.isGPSEnabled
        // confirms that it is off.
        if ((LocationManager.GPS_PROVIDER.equals(provider) && !Util.isGPSEnabled(this))) {
            for (CarLocationListener listener : locationListeners) {
                listener.onLocationStatusEvent(GPS_STATUS_GPS_TURNED_OFF);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        log.d("onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        log.d("onStatusChanged: provider: " + provider + ", status: " + status + ", extras: " + extras);
    }

    // Status values: 1-Started, 2-Stopped, 3-First fix, 4-Satellite status
    @Override
    public void onGpsStatusChanged(int eventId) {
        // Satellite status counts only after the first fix. For example, with the last fix 4 s old
        // the result is LOC_OK, and with it 10 s old the result is LOC_LOST. Before any fix it
        // falls to UNKNOWN, because the freshness check would otherwise report OK.
        int newState;
        if (eventId == GpsStatus.GPS_EVENT_STARTED) {
            newState = GPS_STATUS_GPS_TURNED_ON;
        } else if (eventId == GpsStatus.GPS_EVENT_STOPPED) {
            newState = GPS_STATUS_GPS_TURNED_OFF;
        } else if (eventId == GpsStatus.GPS_EVENT_FIRST_FIX) {
            newState = GPS_STATUS_LOC_OK;
        } else if (eventId == GpsStatus.GPS_EVENT_SATELLITE_STATUS && lastLocationTimeStamp != LAST_LOC_TIMESTAMP_NONE) {
            // Received some satellite location info, let's see when the last GPS event was...
            if (isLastLocationFreshEnough()) {
                newState = GPS_STATUS_LOC_OK;
            } else {
                newState = GPS_STATUS_LOC_LOST;
            }
        } else {
            newState = GPS_STATUS_UNKNOWN; // Unknown event, or satellite status before any location was received
        }
        // Send some notification to the listeners
        for (CarLocationListener listener : locationListeners) {
            listener.onLocationStatusEvent(newState);
        }
    }

    public boolean isLastLocationFreshEnough() {
        // For example, with the last fix at 100000 ms, a check at 105999 gives 5999 < 6000, so
        // fresh; at 106000 the fix is stale.
        return lastLocationTimeStamp == LAST_LOC_TIMESTAMP_NONE
                || (System.currentTimeMillis() - lastLocationTimeStamp < GPS_LOCATION_TOO_OLD_LIMIT);
    }

    /**
     * A purchase stored in preferences wins; otherwise the in-memory flag is returned, which may
     * be null.
     */
    public Boolean isMirrorModeBought() {
        // first: check mirror mode buy status in Prefs
        if (SharedPrefsHelper.isMirrorModeBought(this)) {
            return true;
        } else {
            return isMirrorModeBought;
        }
    }

    public void setIsMirrorModeBought(boolean bProduct) {
        isMirrorModeBought = bProduct;
    }

    /**
     * Null until setIsSubscribed has been called.
     */
    public Boolean isSubscribed() {

        return isSubscribed;
    }

    public void setIsSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public static Context getAppContext() {
        return SpeedApplication.context;
    }

}
