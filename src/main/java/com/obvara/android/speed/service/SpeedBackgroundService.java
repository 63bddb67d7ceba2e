package com.obvara.android.speed.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.obvara.android.speed.R;
import com.obvara.android.speed.activity.BgSpeedActivity;
import com.obvara.android.speed.activity.SpeedActivity;
import com.obvara.android.speed.data.AdLocation;
import com.obvara.android.speed.util.CameraDetectionUtil;
import com.obvara.android.speed.util.Constants;
import com.obvara.android.speed.util.Util;

import ee.fentalix.scrolls.Log;

/**
 * Foreground service that takes a GPS fix every second and passes it to CameraDetectionUtil,
 * either through the ad flow or the normal camera flow. On an alert it opens an activity, stops
 * GPS and drops out of the foreground. It stops itself once the car is judged to have stopped.
 */
public class SpeedBackgroundService extends Service implements LocationListener  {
	
	private Log log = Log.getInstance(this);
	
	private LocationManager locationManager;
	private PowerManager.WakeLock wl;
	NotificationManager mNotificationManager;
	
	private boolean bgMode = false;
	private int alertRange;
	/**
	 * The camera or ad last alerted for, as handed in by the activity. It stops the same location
	 * from re-alerting until a callback clears it.
	 */
	private String alertLastPlayedForCamera;

	/**
	 * Counts fixes below 10 km/h. Faster fixes never lower it; only the 60-fix check resets it.
	 */
	private int slowDownSensor;
	private int readingStartTime;
	private int readingStopTime;

	private boolean isAdMode;
	private boolean isFullAdShown;

	AdLocation lastAdLocation;
	
	private final static String TAG_WAKE_LOCK = "wakeLock";
	private static final int TAG_START_SERVICE_NOTIFICATION = 200;

	public static final String EXTRA_BG_MODE = "com.obvara.android.speed.extra.BG_MODE";
	public static final String EXTRA_LAST_CAMERA = "com.obvara.android.speed.EXTRA_LAST_CAMERA";
	public static final String EXTRA_IS_AD_MODE = "com.obvara.android.speed.EXTRA_IS_AD_MODE";
	public static final String EXTRA_LAST_AD_LOCATION = "com.obvara.android.speed.EXTRA_LAST_AD_LOCATION";
	
	private static final int GPS_UPDATE_MIN_TIME = 1000; // 1 sec
	private static final int GPS_UPDATE_MIN_DISTANCE = 0;
	private static final int TAG_STOP_NOTIFICATION_ID = 100;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log.d("onCreate() called");
		
		createWakeLock();
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notifyServiceStart = createServiceNotification();
		// This will keep on going until stopSelf() is called - i.e. when the user is stopped
		startForeground(TAG_START_SERVICE_NOTIFICATION, notifyServiceStart);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER 
				, GPS_UPDATE_MIN_TIME, GPS_UPDATE_MIN_DISTANCE, this);  //location updates every seconds and 0 meter distance change
		
		SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
		// Uses 1000 when no range has been stored.
		alertRange = prefs.getInt(Constants.PREFS_KEY_ALERT_RANGE, Constants.DEFAULT_ALERT_RANGE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.d("onStartCommand() called");
		
		// The intent can be null when the system restarts the service, which the default return
		// value of super.onStartCommand allows. In that case the fields keep their previous
		// values.
		if (intent != null) {
			if (intent.hasExtra(EXTRA_LAST_CAMERA)) {
				log.d("onStartCommand intent.hasExtra(EXTRA_LAST_CAMERA)");
				alertLastPlayedForCamera = intent.getStringExtra(EXTRA_LAST_CAMERA);
				// If ad mode, process of hearing an ad, mark the ad played
				if (intent.hasExtra(EXTRA_IS_AD_MODE)) {
					isAdMode = intent.getBooleanExtra(EXTRA_IS_AD_MODE, false);
				
					// lastAdLocation is replaced only when ad mode is on and the extra is present;
					// otherwise the earlier value stays.
					if (isAdMode && intent.hasExtra(EXTRA_LAST_AD_LOCATION)) {
						lastAdLocation = intent.getParcelableExtra(EXTRA_LAST_AD_LOCATION);
					}
				}
			}
			// Read on every start, so an intent without the extra sets bgMode back to false.
			bgMode = intent.getBooleanExtra(EXTRA_BG_MODE, false);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Notification createServiceNotification() {
		log.d("createServiceNotification() called");
		Notification serviceNotification = new Notification();
		
		// Add the icon to the status bar
		serviceNotification.icon = R.drawable.ic_notification;

		// Show it in the ticker
		serviceNotification.tickerText = getString(R.string.background_service_notification);

		// This sets the time of the notification
		serviceNotification.when = System.currentTimeMillis();
		
		// Construct an Intent to launch the SpeedActivity
        Intent notifyIntent = new Intent(getApplicationContext(), SpeedActivity.class);
        
        // Reuse an existing SpeedActivity instead of stacking a new one
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        // Set the info for the views that show in the notification panel.
        serviceNotification.setLatestEventInfo(this, getString(R.string.app_name),
        		getString(R.string.background_service_notification), pendingIntent);
        
        serviceNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		return serviceNotification;
	}

	/**
	 * Create a notification for when the user has stopped, whilst the service is in the foreground
	 */
	private Notification createCarStoppedNotification() {
		log.d("createCarStoppedNotification() called");
		Notification carStoppedNotification = new Notification();
		
		// Add the icon to the status bar
		carStoppedNotification.icon = R.drawable.ic_launcher;

		// Show it in the ticker
		carStoppedNotification.tickerText = getString(R.string.notification_stop);

		carStoppedNotification.when = System.currentTimeMillis();
		
	    // Sound for Notification
		carStoppedNotification.defaults |= Notification.DEFAULT_SOUND;
		
		carStoppedNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Construct an Intent to launch the SpeedActivity
        Intent notifyIntent = new Intent(getApplicationContext(), SpeedActivity.class);
        
        // Reuse an existing SpeedActivity instead of stacking a new one
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
        		PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        carStoppedNotification.setLatestEventInfo(this, getString(R.string.app_name),
        		getString(R.string.notification_stop), pendingIntent);
        
        return carStoppedNotification;
	}
	
	private void createWakeLock() {
		log.d("createWakeLock() called");
		// Create a wakelock so that the cpu does not sleep if GPS signal is lost for some time
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
	    // Acquired with no timeout, so it stays held until releaseWakelock runs.
	    wl.acquire();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log.d("onDestroy() called");
		locationManager.removeUpdates(this);
		// We need to stop the foreground since the service should not be running on the background
	    stopForeground(true);
	    
		releaseWakelock();
	}

	private void releaseWakelock() {
		log.d("releaseWakelock() called");
		// wl is set to null after release, so later calls do nothing. This matters because
		// onDestroy runs after startSpeedActivity or the stop path has already released it.
		if (wl != null) {
			try {
				wl.release();
				wl = null;
			} catch (Exception e) {
				log.w("releaseWakelock", e);
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		// The ad flow needs both the flag and a stored ad location; otherwise the normal flow
		// runs.
		if (isAdMode && lastAdLocation != null) {
			CameraDetectionUtil.startAdFlow(location, alertRange, lastAdLocation, isFullAdShown, new CameraDetectionUtil.AdModeCallback() {
				
				@Override
				public void onCarSpeedMissingOrZero(Location location, boolean speedIsMissing) {
					log.d("onCarSpeedMissingOrZero(" + location.toString() +  ", " + speedIsMissing + ")");
					if (isFullAdShown) {
						log.d("onCarSpeedMissingOrZero() isFullAdShow = true");	
					} else {
						if (!speedIsMissing) {
							slowDownDetectionOrStopItIfNeeded(location);
						}
					}
				}
				
				@Override
				public void onCarSpeedDetermined(Location location, float speedInMeterPerSec) {
					log.d("onCarSpeedDetermined(" + location.toString() +  ", " + speedInMeterPerSec + ")");	
					slowDownDetectionOrStopItIfNeeded(location);
				}
				
				@Override
				public void onCarInAlertRange(int distanceToCamera, Location locationLatLong,
						Location speedCameraLocationLatLong, boolean carAboveSpeedLimit,
						float speedInMeterPerSec) {
					log.d("onCarInAlertRange(" + distanceToCamera +  ", " + locationLatLong.toString() + ", " + speedCameraLocationLatLong.toString() + ", " + carAboveSpeedLimit + ", " + speedInMeterPerSec + ")");
					// A camera alert ends ad mode, so the activity is started without the ad
					// extras.
					isAdMode = false;
					lastAdLocation = null;
					if (!Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, speedCameraLocationLatLong)) {
						startSpeedActivity();
						mNotificationManager.cancel(TAG_START_SERVICE_NOTIFICATION); // cancelTheNotification
						alertLastPlayedForCamera = null;
					}
				}
				
				@Override
				public void onCarInCoffeeAlertRange(int distanceToCamera, Location locationLatLong,
						Location adLocation, boolean carAboveSpeedLimit,
						float speedInMeterPerSec) {
					log.d("onCarInCoffeeAlertRange(" + distanceToCamera +  ", " + locationLatLong.toString() + ", " + adLocation.toString() + ", " + carAboveSpeedLimit + ", " + speedInMeterPerSec + ")");
					// Kept so that startSpeedActivity can pass it on if ad mode is still set.
					lastAdLocation = (AdLocation) adLocation;
					if (!Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, adLocation)) {
						startSpeedActivity();
						mNotificationManager.cancel(TAG_START_SERVICE_NOTIFICATION); // cancelTheNotification
						alertLastPlayedForCamera = null;
					}
				}

				@Override
				public void onCarSlowedDownToTurn(int distanceToCamera, Location locationLatLong,
						Location adLocation, float speedInMeterPerSec) {
					log.d("onCarSlowedDownToTurn()");
					alertLastPlayedForCamera = null;
				}
				
				@Override
				public void onCarNearCaffe(int distanceToCamera,
						Location locationLatLong, Location adLocation, float speedInMeterPerSec) {
					log.d("onCarNearCaffe()");
					if (!Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, adLocation)) {
						startSpeedActivity();
						mNotificationManager.cancel(TAG_START_SERVICE_NOTIFICATION); // cancelTheNotification
						alertLastPlayedForCamera = null;
					}
				}
					
				@Override
				public void onResumeNormalFlow(Location locationLatLong,
						float speedInMeterPerSec) {
					log.d("onResumeNormalFlow()");
					isAdMode = false;
					lastAdLocation = null;
					alertLastPlayedForCamera = null;
					isFullAdShown = false;
				}
				
				@Override
				public void onCarKeepShowingFullAd(int distanceToCamera,
						Location locationLatLong, Location adLocation, float speedInMeterPerSec) {
					log.d("onCarKeepShowingFullAd()");
					isFullAdShown = true;
				}
				
			});
		} else { // normal flow
			CameraDetectionUtil.lookForApproachingCamera(location, alertRange, new CameraDetectionUtil.CameraDetectionCallback() {
				
				@Override
				public void onCarSpeedMissingOrZero(Location location, boolean speedIsMissing) {
					log.d("onCarSpeedMissingOrZero(" + location.toString() +  ", " + speedIsMissing + ")");
					if (!speedIsMissing) {
						slowDownDetectionOrStopItIfNeeded(location);
					}
				}
				
				@Override
				public void onCarSpeedDetermined(Location location, float speedInMeterPerSec) {
					log.d("onCarSpeedDetermined(" + location.toString() +  ", " + speedInMeterPerSec + ")");	
					slowDownDetectionOrStopItIfNeeded(location);
				}
				
				@Override
				public void onCarNotInAlertRange(Location ourLocation, float ourSpeedMS) {
					log.d("onCarNotInAlertRange()");
					alertLastPlayedForCamera = null;
				}
				
				@Override
				public void onCarInAlertRange(int distanceToCamera, Location locationLatLong,
						Location speedCameraLocationLatLong, boolean carAboveSpeedLimit,
						float speedInMeterPerSec) {
					log.d("onCarInAlertRange(" + distanceToCamera +  ", " + locationLatLong.toString() + ", " + speedCameraLocationLatLong.toString() + ", " + carAboveSpeedLimit + ", " + speedInMeterPerSec + ")");
					if (!Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, speedCameraLocationLatLong)) {
						startSpeedActivity();
						mNotificationManager.cancel(TAG_START_SERVICE_NOTIFICATION); // cancelTheNotification
						alertLastPlayedForCamera = null;
					}
				}
				
				@Override
				public void onCarInCoffeeAlertRange(int distanceToCamera, Location locationLatLong,
						Location adLocation, boolean carAboveSpeedLimit,
						float speedInMeterPerSec) {
					log.d("onCarInCoffeeAlertRange(" + distanceToCamera +  ", " + locationLatLong.toString() + ", " + adLocation.toString() + ", " + carAboveSpeedLimit + ", " + speedInMeterPerSec + ")");
					lastAdLocation = (AdLocation) adLocation;
					if (!Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, adLocation)) {
						startSpeedActivity();
						mNotificationManager.cancel(TAG_START_SERVICE_NOTIFICATION); // cancelTheNotification
						alertLastPlayedForCamera = null;
					}
				}
			});
		}
	}
		
		public void slowDownDetectionOrStopItIfNeeded(Location location) {
			log.d("slowDownDetectionOrStopItIfNeeded(" + location.toString() + ")");
			
			float mySpeedInMetersPerSec = location.getSpeed();
			// m/s to km/h
			float mySpeedInKph = (float) (mySpeedInMetersPerSec * 3.6);

			if (mySpeedInKph < 10.0F) {
				slowDownSensor++;
			}

			// The minute since the epoch, not the minute of the hour, is taken on the first slow fix.
			if (slowDownSensor == 1) {
				readingStartTime = (int) (System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS);
			}

			// At the 60th slow fix, about 60 s at one fix per second if the fixes are consecutive,
			// the two minute readings are compared. For example, a start at 14:59 and a stop at
			// 15:00 gives 1, which counts as stopped. A start and a stop in the same minute give 0,
			// and slow fixes spread over an hour's drive give 60 or more; both reset the counter.
			if (slowDownSensor == Constants.SENSOR_COUNT) {
				readingStopTime = (int) (System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS);
				if (readingStopTime - readingStartTime >= 1
						&& readingStopTime - readingStartTime < 2) {
					Notification cardStoppedNotification = createCarStoppedNotification();
					mNotificationManager.notify(TAG_STOP_NOTIFICATION_ID, cardStoppedNotification);
					// This mirrors onDestroy. stopSelf then triggers onDestroy, which repeats
					// removeUpdates and releaseWakelock; the release is a no-op because wl is
					// already null.
					locationManager.removeUpdates(this);
					log.d("The car has stopped, stopping the background service now");
					releaseWakelock();
					stopForeground(true);
					stopSelf();
				} else {
					// Starts counting again from zero so that a fresh 60-fix window is measured.
					slowDownSensor = 0;
				}
			}
		}
	
	private void startSpeedActivity() {
		log.d("startSpeedActivity() called");
		Intent i;
		if (bgMode) {
			log.d("startSpeedActivity bgMode");
			i = new Intent(this, BgSpeedActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			log.d("startSpeedActivity !bgMode");
			i = new Intent(this, SpeedActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		// Ad extras go to the activity only while ad mode is still on, so a camera alert, which
		// clears the flag first, sends none.
		if (isAdMode) {
			i.putExtra(SpeedBackgroundService.EXTRA_IS_AD_MODE, true);
			i.putExtra(SpeedBackgroundService.EXTRA_LAST_AD_LOCATION, lastAdLocation);
		}
		// After the activity is launched, GPS, the foreground state and the CPU wake lock are
		// dropped, but stopSelf is not called here.
		startActivity(i);
		locationManager.removeUpdates(this);

		// We need to stop the foreground since the service should not be running on the background
		stopForeground(true);
		releaseWakelock();
		
		// Make sure the screen is lit up when returning to the app
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// acquire(1000) releases the lock automatically after 1 s, which is long enough to turn
		// the screen on for the activity being launched.
		PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, 
				"activityWaker");
		tmpWakeLock.acquire(1000);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		log.w("onLowMemory() called");
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		log.d("onProviderDisabled() called: " + provider);
		// Reacts only when GPS is off, and opens the activity so the user sees this.
		if (!Util.isGPSEnabled(this)) {
			startSpeedActivity();
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		log.d("onProviderEnabled() called: " + provider);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		log.d("onStatusChanged() called: " + provider + ", status: " + status);
	}
	
}
