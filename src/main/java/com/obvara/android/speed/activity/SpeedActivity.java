/*
 * Shows the driver's current speed and, when GPS updates put the car near a speed camera or an
 * advertised place, an approach display with a distance countdown, over-speed colouring and ad
 * offers. The application delivers location updates to onLocationUpdated, which passes them to
 * CameraDetectionUtil. Its callbacks set the shown speed, push device and target locations into
 * two-slot history arrays, and move uiState through setToState, whose onStateChange shows and
 * hides views. While an approach state lasts, approachRunnable reposts itself every tick to
 * extrapolate the remaining distance from that history. The activity also dims its controls after
 * inactivity, mirrors its layout with a locked orientation, starts SpeedBackgroundService when the
 * user leaves, and runs an in-app billing helper whose setup and inventory listeners set purchase
 * flags on the application and initialise the camera loader.
 */
package com.obvara.android.speed.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvara.android.speed.R;
import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.data.AdLocation;
import com.obvara.android.speed.fragment.ConfirmDialogFragment;
import com.obvara.android.speed.loader.CameraLoader;
import com.obvara.android.speed.service.SpeedBackgroundService;
import com.obvara.android.speed.ui.MirrorRelativeLayout;
import com.obvara.android.speed.util.AnalyticsUtil;
import com.obvara.android.speed.util.CameraDetectionUtil;
import com.obvara.android.speed.util.Constants;
import com.obvara.android.speed.util.FadeAnimation;
import com.obvara.android.speed.util.IabHelper;
import com.obvara.android.speed.util.IabResult;
import com.obvara.android.speed.util.LooperAnimation;
import com.obvara.android.speed.util.Purchase;
import com.obvara.android.speed.util.SharedPrefsHelper;
import com.obvara.android.speed.util.Util;

import ee.fentalix.scrolls.Log;

import java.util.List;

/**
 * @description Main activity of app, displays all data
 */
public class SpeedActivity
        extends
        FragmentActivity
        implements
        LoaderManager.LoaderCallbacks<List<Location>>,
        SpeedApplication.CarLocationListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the UI state,
     * approach distance, played-alert marker and ad data survive recreation or a system kill.
     */
    private static final String STATE_UI_STATE = "com.obvara.android.speed.STATE_UI_STATE";

    private static final String STATE_FULL_UI = "com.obvara.android.speed.STATE_FULL_UI";

    private static final String STATE_ALERT_PLAYED_FOR = "com.obvara.android.speed.STATE_ALERT_PLAYED_FOR";

    private static final String STATE_IS_SETTINGS_STARTED = "com.obvara.android.speed.STATE_IS_SETTINGS_STARTED";

    private static final String STATE_LAST_APPROACH_DISTANCE = "com.obvara.android.speed.STATE_LAST_APPROACH_DISTANCE";

    private static final String STATE_AD_MODE_ACTIVE = "com.obvara.android.speed.STATE_AD_MODE_ACTIVE";

    private static final String STATE_LAST_AD_LOCATION = "com.obvara.android.speed.STATE_LAST_AD_LOCATION";

    /**
     * Request code that onActivityResult matches to clear isSettingStarted and reload alertRange
     * from shared preferences.
     */
    private static final int REQUEST_SETTINGS = 0;

    /**
     * Sentinel meaning no distance has been extrapolated yet. The show*Notification methods
     * restore the distance text only when the value differs from it, and
     * removeApproachNotification sets it back.
     */
    private static final int LAST_APPROACH_DISTANCE_NONE = -1;

    /**
     * Loop duration in milliseconds for the GPS search animations that onStateChange starts.
     */
    private static final int LOOPER_ANIMATION_DURATION = 1000;

    //Dialog request codes
    private static final int REQUEST_DIALOG_NO_GPS = 1;

    private static final int REQUEST_DIALOG_SERVICE_START = 2;

    private static final int REQUEST_DIALOG_MIRROR_START = 3;

    /**
     * Request code for the purchase confirmation dialog; onConfirmDialogButtonPressed starts the
     * billing flow when it gets OK.
     */
    private static final int REQUEST_DIALOG_MIRROR_BUY = 4;
    private static final int RESULT_MIRROR_MODE_PURCHASE = 10001; //Billing plugin code, we need to pass it to iaHelper

    /**
     * Fragment tags. showDialogGpsOff and showDialogBuyMirrorMode look up their tags first, so a
     * second dialog is not stacked on one already showing.
     */
    private static final String TAG_DIALOG_NO_GPS = "com.obvara.android.speed.TAG_DIALOG_NO_GPS";

    private static final String TAG_DIALOG_SERVICE_START = "com.obvara.android.speed.TAG_DIALOG_SERVICE_START";

    private static final String TAG_DIALOG_MIRROR_START = "com.obvara.android.speed.TAG_DIALOG_MIRROR_START";

    private static final String TAG_DIALOG_MIRROR_BUY = "com.obvara.android.speed.TAG_DIALOG_MIRROR_BUY";

    /**
     * Fade length in milliseconds for the button container and unit text when switching between
     * full and minimal UI.
     */
    private static final long DURATION_FADE_ANIMATION = 1000;

    /**
     * Milliseconds without user interaction before inactivityCallback switches to the minimal UI.
     */
    private static final long INACTIVITY_TIMEOUT = 5000;

    /**
     * Period in milliseconds of the approach redraw loop, so the distance text updates about ten
     * times per second.
     */
    private static final long APPROACH_TICK = 100;

    /**
     * Factor above which the predicted speed is rejected. With GPS reporting 10 m/s, any
     * prediction of 15 m/s or more is replaced by 10 m/s.
     */
    private static final float APPROACH_UNREASONABLE_SPEED_PREDICTION_DIFFERENCE = 1.5f;

    /**
     * Distance change in meters between two updates below which the car counts as standing still.
     * This also covers a negative change, where the car moved away from the target.
     */
    private static final int MINIMUM_DISTANCE_APPROXIMATION = 3;

    /**
     * Initial value only. onStateChange treats an old state of NONE as a restore, so the approach
     * views appear without fade animations.
     */
    protected static final int UI_STATE_NONE = -1;

    protected static final int UI_STATE_SEARCHING_GPS = 0;

    protected static final int UI_STATE_NORMAL = 1;

    protected static final int UI_STATE_INIT_GPS = 2;

    protected static final int UI_STATE_ALERT_RANGE_NORMAL = 3;

    protected static final int UI_STATE_ALERT_RANGE_OVER_SPEED = 4;

    protected static final int UI_STATE_AD_ALERT_RANGE = 5;

    protected static final int UI_STATE_AD_ALERT_WITHOUT_TURN = 6;

    // Ad offer is on the screen / user reached the caffe
    protected static final int UI_STATE_AD_FULL_PAGE_VIEW = 7;

    /**
     * Current screen state. Change it through setToState so that onStateChange runs and updates
     * the views.
     */
    protected int uiState = UI_STATE_NONE;

    /**
     * True while the buttons and unit text are shown. It starts true and changes only through
     * setFullUi, which ignores calls that leave it unchanged.
     */
    protected boolean fullUi = true;

    /**
     * Last extrapolated distance to the target in meters, written by approachRunnable and saved
     * across recreation only in the two camera alert states.
     */
    private int lastApproachDistance = LAST_APPROACH_DISTANCE_NONE;

    private View buttonContainer;

    private TextView speedText;

    private TextView speedTextApproach;

    private ProgressBar distanceProgress;

    private View cameraIcon;

    private TextView speedLimit;

    private TextView distanceText;

    private TextView speedUnitText;

    private View determiningLocationContainer;

    private View speedLimitContainer;

    private ImageView gpsSearch;

    private ImageView gpsSearchSpeed;

    private View adContainer;

    private View turnIcon;

    private View adTurnTextContainer;

    private TextView adOfferRoad;

    private View fullAdView;

    private TextView textFullAdOffer;

    private TextView textFullAdCode;

    private TextView textFullAdCodeDesc;

    private TextView textFullAdOfferDesc;

    private Button btnCloseAd;

    /**
     * Progress drawable for camera approaches. coffeeBar below is swapped in for ad approaches.
     */
    Drawable speedBar;

    private Drawable coffeeBar;

    /**
     * Package-visible so the billing listener classes can log through the activity.
     */
    Log log = Log.getInstance(getClass().getSimpleName());

    /**
     * True from launching settings until their result returns. onStop uses it to pick the longer
     * delay before stopping location updates.
     */
    private boolean isSettingStarted;

    /**
     * Marker returned by Util.alertAlreadyPlayedFor for the last target that played a sound, so
     * each camera or ad location plays its alert once. It is also handed to the background
     * service.
     */
    private String alertLastPlayedForCamera;

    /**
     * Two-slot histories filled together by pushLocs: index 0 holds the newest update and index 1
     * the one before. lastLocTime holds System.currentTimeMillis values.
     */
    private Location[] lastCameraLoc = {null, null};

    private Location[] lastDeviceLoc = {null, null};

    private Long[] lastLocTime = {null, null};

    /**
     * Alert range from shared preferences. It is passed to detection and used as the progress bar
     * maximum, so progress is alertRange minus the remaining distance.
     */
    private int alertRange;

    /**
     * Time in milliseconds when onStop last ran, or -1 before the first stop. The screen-off
     * receiver compares against it.
     */
    private long onStopTime = -1;

    private boolean screenOff = false;

    // True, when the ad is being shown or we are within range of a turn
    private boolean adModeActive;

    // The last ad location the user reached or showed so we can show this location
    private AdLocation lastAdLocation;

    /**
     * Created in startBillingService and set to null in stopBillingService. The listeners check
     * for null so they skip work after the activity is destroyed.
     */
    IabHelper iabHelper;
    /**
     * Set by SpeedActivitySetupListener when setup succeeds. It decides whether a purchase may
     * start and whether dispose is called.
     */
    boolean isIabHelperSetup = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it tracks the screen for the whole
     * activity lifetime.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("onReceive() action=" + intent.getAction());
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOff = true;
                log.d("onReceive() screen off: curTime=" + System.currentTimeMillis() + " stopTime=" + onStopTime);
                // Starts the service without background mode, so the activity is not finished,
                // when the screen goes off within 1000 ms of onStop. For example, a stop at t and
                // screen-off at t+400 ms starts it, but screen-off at t+1500 ms does not.
                if (System.currentTimeMillis() - onStopTime < 1000) {
                    // The screen went off right after the activity was stopped
                    startBackgroundService(false);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                log.d("onReceive() screen on: curTime=" + System.currentTimeMillis());
                screenOff = false;
            }
        }
    };

    /**
     * Extrapolates the current distance to the target between GPS updates, using the last one or
     * two pushed location pairs and the time elapsed since the newest one.
     */
    private Runnable approachRunnable = new Runnable() {

        @Override
        public void run() {
            log.d("approachRunnable");
            // With no pushed pair it only logs and does not repost, so the redraw loop stops until
            // showApproachNotification or showTurnForCoffeeNotification posts it again.
            if (lastCameraLoc[0] == null || lastDeviceLoc[0] == null) {
                log.d("approachRunnable (lastCameraLoc[0] == null || lastDeviceLoc[0] == null)");
            } else {
                float speed;
                // With only one pair there is no history to measure movement, so the GPS-reported
                // speed of the newest update is used.
                if (lastCameraLoc[1] == null || lastDeviceLoc[1] == null) {
                    log.d("approachRunnable (lastCameraLoc[1] == null || lastDeviceLoc[1] == null)");
                    speed = lastDeviceLoc[0].getSpeed();
                } else {
                    log.d("approachRunnable fix the speed by taking delta dist");
                    // We have previous locations, now let's do the prediction.
                    // Adjusted distances to the camera at the last two updates
                    final float dist1, dist2;
                    // Both distances go through the same speed-based adjustment and rounding as
                    // the final distance below, so their difference compares like with like.
                    dist1 = Math.round(CameraDetectionUtil.applyDistanceAdjustment(lastDeviceLoc[0].getSpeed(),
                            lastDeviceLoc[0].distanceTo(lastCameraLoc[0])));
                    dist2 = Math.round(CameraDetectionUtil.applyDistanceAdjustment(lastDeviceLoc[1].getSpeed(),
                            lastDeviceLoc[1].distanceTo(lastCameraLoc[1])));
                    //Calculate the distance travelled between first and second update in meters
                    final float dd = dist2 - dist1;
                    float dt;
                    // A change under 3 m, including moving away, or a GPS speed of 0 gives a
                    // predicted speed of 0, so the countdown freezes instead of running.
                    if (dd < MINIMUM_DISTANCE_APPROXIMATION || lastDeviceLoc[0].getSpeed() == 0) {
                        //If the distance changed less than the minimum, we stood still so speed was 0
                        //OR the phone reports that the user is not currently moving
                        speed = 0;
                    } else {
                        //Time in seconds
                        dt = (float) (lastLocTime[0] - lastLocTime[1]) / 1000;
                        // With the example dd = 20 and the two pushes 2000 ms apart, dt = 2 s and
                        // speed = 10 m/s.
                        speed = dd / dt;
                    }

                    // A prediction at least 1.5 times the GPS speed falls back to the GPS speed.
                    // The check applies only when GPS reports motion, so a zero GPS speed is not
                    // used as a ceiling.
                    if (lastDeviceLoc[0] != null && speed >= lastDeviceLoc[0].getSpeed() * APPROACH_UNREASONABLE_SPEED_PREDICTION_DIFFERENCE
                            && lastDeviceLoc[0].getSpeed() > 0) {
                        log.w("approachRunnable prediction algorithm messed up, showing the speed of " + speed + " m/s, "
                                + "but gps reported only " + lastDeviceLoc[0].getSpeed() + " m/s. Correcting ..");
                        speed = lastDeviceLoc[0].getSpeed();
                    }
                }

                // Starting from the adjusted distance at the newest update, with 280 m, 10 m/s and
                // 500 ms since the push: ds = 5 m and dist = 275 m. The result is clamped so it
                // never goes below 0.
                final float distanceToCamera = Math.round(CameraDetectionUtil.applyDistanceAdjustment(lastDeviceLoc[0].getSpeed(),
                        lastDeviceLoc[0].distanceTo(lastCameraLoc[0])));
                final float dt = (float) (System.currentTimeMillis() - lastLocTime[0]) / 1000;
                final float ds = dt * speed; //distance change
                //Distance to camera now is difference between camera dist now and the distance we travelled from
                //the time of the location update - clamp the value to zero
                final int dist = Math.max(Math.round(distanceToCamera - ds), 0);

                // The bar fills as the car closes in. With alertRange 500 and dist 275, progress
                // is 225 of 500.
                final int progress = alertRange - dist;

                distanceProgress.setProgress(progress);

                String distanceString = getString(R.string.meters, dist);
                log.d("approachRunnable setting distanceText to '" + distanceString + "'");
                distanceText.setText(distanceString);
                log.d("approachRunnable distanceText=" + dist);
                lastApproachDistance = dist;
                // It reposts only in the two camera alert states and the ad approach state. Any
                // other state ends the loop on the next tick.
                if (uiState == UI_STATE_ALERT_RANGE_NORMAL || uiState == UI_STATE_ALERT_RANGE_OVER_SPEED ||
                        uiState == UI_STATE_AD_ALERT_RANGE) {
                    // Schedule next UI update
                    distanceProgress.postDelayed(this, APPROACH_TICK);
                }
            }
        }
    };

    /**
     * Posted by resetInactivityTimer and fired after INACTIVITY_TIMEOUT. It dims the UI with
     * animation.
     */
    private Runnable inactivityCallback = new Runnable() {

        @Override
        public void run() {
            log.d("inactivityCallback");
            setFullUi(false);
        }
    };

    /**
     * Handler bound to the looper of the thread that constructs the activity, so the callback runs
     * on the UI thread.
     */
    private Handler inactivityHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate()");
        // Keeps the screen on while driving and lets the activity turn the screen on and show over
        // the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
        setContentView(R.layout.main);

        // Must be assigned before setMirrorModeEnabled runs below, because that method returns
        // without doing anything while rootView is null.
        rootView = (MirrorRelativeLayout) findViewById(R.id.content_root);

        buttonContainer = findViewById(R.id.container_buttons);
        this.speedText = (TextView) findViewById(R.id.txt_speed);
        this.speedTextApproach = (TextView) findViewById(R.id.txt_speed_approach);
        this.distanceProgress = (ProgressBar) findViewById(R.id.progress_distance);
        this.distanceText = (TextView) findViewById(R.id.txt_distance);
        this.cameraIcon = findViewById(R.id.ic_camera);
        this.speedLimit = (TextView) findViewById(R.id.txt_speed_limit);
        this.speedUnitText = (TextView) findViewById(R.id.txt_speed_unit);
        this.determiningLocationContainer = findViewById(R.id.container_getting_location);
        this.gpsSearch = (ImageView) findViewById(R.id.gps_search);
        this.gpsSearchSpeed = (ImageView) findViewById(R.id.gps_search_speed);
        this.speedLimitContainer = findViewById(R.id.speed_limit_container);

        // Ad mode related UI
        this.adContainer = findViewById(R.id.ad_container);
        this.turnIcon = findViewById(R.id.ad_turn_icon);
        this.adTurnTextContainer = findViewById(R.id.container_ad_turn_text);
        this.adOfferRoad = (TextView) findViewById(R.id.txt_ad_offer_road);

        // Full page ad view
        this.fullAdView = findViewById(R.id.container_full_ad);
        // Closing the full-page ad leaves ad mode and drops the ad, so the next location update
        // takes the plain camera detection path.
        this.fullAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.d("onClick() driver closed full ad");
                setToState(UI_STATE_NORMAL);
                adModeActive = false;
                lastAdLocation = null;
            }
        });

        this.textFullAdOffer = (TextView) findViewById(R.id.txt_full_ad_offer);
        this.textFullAdOfferDesc = (TextView) findViewById(R.id.txt_full_ad_description);
        this.textFullAdCodeDesc = (TextView) findViewById(R.id.txt_full_ad_codename_description);
        this.textFullAdCode = (TextView) findViewById(R.id.txt_full_ad_codename);
        this.btnCloseAd = (Button) findViewById(R.id.btn_close_ad);
        this.btnCloseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.d("onClick() x driver closed full ad");
                setToState(UI_STATE_NORMAL);
                adModeActive = false;
                lastAdLocation = null;
            }
        });

        speedBar = getResources().getDrawable(R.drawable.progressbar);
        coffeeBar = getResources().getDrawable(R.drawable.progressbar_coffee);

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSettingsClicked(v);
            }
        });

        findViewById(R.id.btn_start_backround_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBackgroundServiceWithNotificationIfNeeded();
            }
        });

        findViewById(R.id.btn_mirror).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the mirror warning. Its OK answer records the warning as
                // done and toggles mirror mode, so later taps reach the bought check.
                if (!SharedPrefsHelper.isMirrorWarningDone(SpeedActivity.this)) {
                    showDialogMirrorStart();
                } else {
                    /** Fail conditions for mirror mode.
                     * It can't be turned on already
                     * It can't be unbought
                     */
                    if (SpeedApplication.mirrorModeEnabled) {
                        toggleMirrorMode();
                    } else {
                        //Mirror mode is currently disabled
                        if (SharedPrefsHelper.isMirrorModeAvailable(SpeedActivity.this) ||
                                (((SpeedApplication) getApplication()).isMirrorModeBought() != null &&
                                        ((SpeedApplication) getApplication()).isMirrorModeBought())){

                            //Mirror mode is bought so we can just toggle
                            toggleMirrorMode();
                        } else {
                            //Mirror mode is not bought
                            showDialogBuyMirrorMode();
                        }
                    }
                }
            }
        });

        SharedPreferences settings = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);

        log.i("onCreate() mirrorEnabled= " + SpeedApplication.mirrorModeEnabled + " set orientation to " + SpeedApplication.requestedOrientation);
        //Restore mirror mode state and orientation if needed
        setMirrorModeEnabled(SpeedApplication.mirrorModeEnabled, SpeedApplication.requestedOrientation);

        // Read again in onActivityResult after settings, because the user may have changed it
        // there.
        alertRange = settings.getInt(Constants.PREFS_KEY_ALERT_RANGE, Constants.DEFAULT_ALERT_RANGE);
        log.d("onCreate() alertRange = " + alertRange);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(receiver, filter);

        // Loader id 0 is the same id the billing listeners pass to initLoader later.
        getSupportLoaderManager().initLoader(0, null, this);

        if (savedInstanceState != null) {
            log.d("onCreate() Set UI to STATE_UI_STATE");
            alertLastPlayedForCamera = savedInstanceState.getString(STATE_ALERT_PLAYED_FOR);
            isSettingStarted = savedInstanceState.getBoolean(STATE_IS_SETTINGS_STARTED);
            lastApproachDistance = savedInstanceState.getInt(STATE_LAST_APPROACH_DISTANCE, LAST_APPROACH_DISTANCE_NONE);
            adModeActive = savedInstanceState.getBoolean(STATE_AD_MODE_ACTIVE);
            if (adModeActive) {
                lastAdLocation = savedInstanceState.getParcelable(STATE_LAST_AD_LOCATION);
            }

            // Recover from a system kill
            afterGettingANewSpeedValue(lastDeviceLoc[0] != null ? lastDeviceLoc[0].getSpeed() : 0);
            // uiState is still UI_STATE_NONE here, so onStateChange sees a restore and shows the
            // approach views without fading.
            setToState(savedInstanceState.getInt(STATE_UI_STATE));
            // fullUi starts true, so restoring true does nothing, while restoring false dims at
            // once without animation.
            setFullUi(savedInstanceState.getBoolean(STATE_FULL_UI), false);

        } else {
            log.d("onCreate() Set UI to UI_STATE_INIT_GPS");
            setToState(UI_STATE_INIT_GPS);
        }

        // On a fresh start from the background service, ad mode and the last ad location come from
        // the launch intent extras.
        if (savedInstanceState == null && getIntent().hasExtra(SpeedBackgroundService.EXTRA_IS_AD_MODE)) {
            adModeActive = getIntent().getBooleanExtra(SpeedBackgroundService.EXTRA_IS_AD_MODE, false);
            if (adModeActive && getIntent().hasExtra(SpeedBackgroundService.EXTRA_LAST_AD_LOCATION)) {
                lastAdLocation = getIntent().getParcelableExtra(SpeedBackgroundService.EXTRA_LAST_AD_LOCATION);
            }
        }

        startBillingService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.d("onStart() screenOff = " + screenOff);

        // Paired with AnalyticsUtil.stop in onStop.
        AnalyticsUtil.start(this);

        ((SpeedApplication) getApplication()).addLocationListener(this);

        // Location updates start only when GPS is on. Otherwise the dialog offers the location
        // settings and closes the app on any other answer.
        if (!Util.isGPSEnabled(this)) {
            log.d("onStart() GPS is not enabled");
            showDialogGpsOff();
        } else {
            ((SpeedApplication) getApplication()).startLocationUpdates();
        }

        // Reruns the state handler with the same state so the search animations restart after the
        // activity becomes visible again; startAnimationIfNotStartedYet avoids restarting one that
        // is already running.
        if (uiState == UI_STATE_SEARCHING_GPS || uiState == UI_STATE_INIT_GPS) {
            onStateChange(uiState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen flag comes from PowerManager here, because the receiver misses changes while
        // the activity is not registered yet or is recreated.
        screenOff = !pm.isScreenOn();
        // With the screen on, the foreground activity handles tracking, so any running background
        // service is stopped.
        if (!screenOff) {
            // If the screen is on, we don't want the background service
            stopService(new Intent(this, SpeedBackgroundService.class));
        }

        log.d("onResume() screenOff=" + screenOff);

        // Restarts the dimming countdown only when the full UI is showing, since onStop cancels
        // it.
        if (fullUi) {
            resetInactivityTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.d("onPause()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        log.d("onUserLeaveHint()");
    }

    @Override
    protected void onStop() {
        // Cancels the dimming callback so it cannot fire while the activity is not visible.
        stopInactivityTimer();
        super.onStop();

        AnalyticsUtil.stop(this);

        log.d("onStop()");

        ((SpeedApplication) getApplication()).removeLocationListener(this);

        // A stop that is not finishing keeps location updates running for a delay, longer while
        // settings are open, so returning does not need a new fix. Finishing stops them at once.
        if (!isFinishing()) {
            log.d("onStop() !isFinishing()");
            ((SpeedApplication) getApplication()).stopLocationUpdatesDelayed(isSettingStarted ? SpeedApplication.STOP_DELAY_LONG : SpeedApplication.STOP_DELAY_DEFAULT);
        } else if (isFinishing()) {
            log.d("onStop() isFinishing()");
            ((SpeedApplication) getApplication()).stopLocationUpdates();
        }

        // Read by the screen-off receiver to tell a screen turned off right after leaving from one
        // turned off later.
        onStopTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        log.d("onBackPressed() call releaseOrientation()");
        // Leaving with back clears mirror mode and the locked orientation, so the next launch
        // starts unmirrored.
        releaseOrientation();
        SpeedApplication.mirrorModeEnabled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        log.d("onDestroy() call unregisterReceiver()");
        // We should always be registered when the activity goes away
        unregisterReceiver(receiver);

        stopBillingService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_ALERT_PLAYED_FOR, alertLastPlayedForCamera);
        outState.putBoolean(STATE_IS_SETTINGS_STARTED, isSettingStarted);
        outState.putInt(STATE_UI_STATE, uiState);
        outState.putBoolean(STATE_FULL_UI, fullUi);
        // The approach distance is saved only in the camera alert states. Otherwise onCreate falls
        // back to LAST_APPROACH_DISTANCE_NONE.
        if (uiState == UI_STATE_ALERT_RANGE_NORMAL || uiState == UI_STATE_ALERT_RANGE_OVER_SPEED) {
            outState.putInt(STATE_LAST_APPROACH_DISTANCE, lastApproachDistance);
        }

        outState.putBoolean(STATE_AD_MODE_ACTIVE, adModeActive);
        // The ad location is stored only while ad mode is active, matching the restore in
        // onCreate.
        if (adModeActive) {
            outState.putParcelable(STATE_LAST_AD_LOCATION, lastAdLocation);
        }
    }

    private void setOrientation(int orientation) {
        // Stores the orientation in SpeedApplication so onCreate can lock it again after
        // recreation.
        SpeedApplication.requestedOrientation = orientation;
        setRequestedOrientation(orientation);
    }

    private void releaseOrientation() {
        log.d("releaseOrientation()");
        // SCREEN_ORIENTATION_SENSOR lets the sensor rotate the screen freely again.
        SpeedApplication.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    //Mirror mode toggling
    private MirrorRelativeLayout rootView;

    private void toggleMirrorMode() {
        log.d("toggleMirrorMode()");
        // Locks the current physical orientation when turning mirror mode on, so the mirrored
        // screen does not rotate.
        setMirrorModeEnabled(!SpeedApplication.mirrorModeEnabled, getScreenOrientation());
    }

    private void setMirrorModeEnabled(boolean enabled, int requestedOrientation) {
        log.d("setMirrorModeEnabled() requestedOrientation=" + requestedOrientation );

        // Before setContentView, rootView is null and the call is ignored, leaving the static
        // mirror flag unchanged.
        if (rootView == null) {
            return;
        } else {
            SpeedApplication.mirrorModeEnabled = enabled;
            rootView.setMirrorModeEnabled(SpeedApplication.mirrorModeEnabled);
            if (SpeedApplication.mirrorModeEnabled) {
                setOrientation(requestedOrientation);
            } else {
                log.d("setMirrorModeEnabled() call releaseOrientation()");
                releaseOrientation();
            }
        }

    }

    /**
     * Maps the current rotation to a fixed orientation constant, taking into account whether the
     * device is naturally portrait or landscape.
     */
    private int getScreenOrientation() {
        log.d("getScreenOrientation()");
        int rotation;
        int orientation;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        rotation = getWindowManager().getDefaultDisplay().getRotation();
        // A portrait-natural phone at ROTATION_90 reports width greater than height and takes this
        // branch, giving LANDSCAPE. A landscape-natural tablet at ROTATION_0 also has width
        // greater than height, fails both tests and takes the else branch, also giving LANDSCAPE.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
            // The natural orientation of the device is portrait
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    log.w("Unknown screen orientation. Defaulting to portrait");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // The natural orientation of the device is landscape
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    // On a landscape-natural device, a 90 degree rotation puts the screen
                    // upside-down portrait.
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    log.w("Unknown screen orientation. Defaulting to landscape");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    public void onSettingsClicked(View view) {
        log.d("onSettingsClicked()");
        // The flag holds until onActivityResult and gives onStop the long delay for stopping
        // location updates.
        isSettingStarted = true;
        startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTINGS);
    }

    /**
     * Fades the button container and dims the system bars when minimal is true, and reverses this
     * otherwise. The unit text is faded only in the normal and searching states, because the
     * approach states keep it visible.
     */
    private void setToMinimalUI(boolean minimal, boolean withAnimation) {
        log.d("setToMinimalUI(" + minimal + ", " + withAnimation + ")");
        if (minimal) {
            if (withAnimation) {
                FadeAnimation.fadeOut(buttonContainer, DURATION_FADE_ANIMATION);
            } else {
                FadeAnimation.fadeOutNow(buttonContainer);
            }
            if (uiState == UI_STATE_NORMAL || uiState == UI_STATE_SEARCHING_GPS) {
                if (withAnimation) {
                    FadeAnimation.fadeOut(speedUnitText, DURATION_FADE_ANIMATION);
                } else {
                    FadeAnimation.fadeOutNow(speedUnitText);
                }
            }

            Util.setLightsOff(getWindow());
        } else {
            if (withAnimation) {
                FadeAnimation.fadeIn(buttonContainer, DURATION_FADE_ANIMATION);
            } else {
                FadeAnimation.fadeInNow(buttonContainer);
            }
            if (uiState == UI_STATE_NORMAL || uiState == UI_STATE_SEARCHING_GPS) {
                if (withAnimation) {
                    FadeAnimation.fadeIn(speedUnitText, DURATION_FADE_ANIMATION);
                } else {
                    FadeAnimation.fadeInNow(speedUnitText);
                }
            }

            Util.setLightsOn(getWindow());
        }
    }

    /**
     * Switches the screen to the camera approach layout and restarts the distance loop. When
     * isStateRestore is true, the unit text appears at once instead of fading in.
     */
    private void showApproachNotification(boolean isStateRestore) {
        log.d("showApproachNotification()");
        speedLimitContainer.setVisibility(View.VISIBLE);
        cameraIcon.setVisibility(View.VISIBLE);
        speedLimit.setVisibility(View.VISIBLE);
        // The camera drawable replaces the coffee one that an ad approach may have set on the
        // shared progress bar.
        distanceProgress.setProgressDrawable(speedBar);
        distanceProgress.setVisibility(View.VISIBLE);
        distanceText.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.INVISIBLE);
        adOfferRoad.setVisibility(View.INVISIBLE);
        fullAdView.setVisibility(View.GONE);

        // After recreation the restored distance shows immediately instead of waiting for the
        // first loop tick.
        if (lastApproachDistance != LAST_APPROACH_DISTANCE_NONE) {
            distanceText.setText(getString(R.string.meters, lastApproachDistance));
            log.d("showApproachNotification: Restoring the last approach distance value of " + lastApproachDistance);
        } else if (TextUtils.equals(distanceText.getText(), getString(R.string.meters))) {
            // On first approach, placeholder text temporarily populates the spot where distance used to be
            distanceText.setText("");
            log.d("showApproachNotification: Clearing the placeholder text in the approach text");
        }

        // A restore shows the unit text at once, while a live transition fades it in over 300 ms.
        if (isStateRestore) {
            FadeAnimation.fadeInNow(speedUnitText);
        } else {
            FadeAnimation.fadeIn(speedUnitText, 300);
        }

        speedText.setVisibility(View.INVISIBLE);
        speedTextApproach.setVisibility(View.VISIBLE);

        // Removing first keeps a single loop running. Posting twice would tick twice per period.
        distanceProgress.removeCallbacks(approachRunnable);
        distanceProgress.postDelayed(approachRunnable, APPROACH_TICK);
    }

    private void updateApproachNotification(int distanceToCamera, Location cameraLocation) {
        // The target's Location speed field is read as the speed limit. The int cast truncates, so
        // 50.9 shows as 50.
        int currentSpeed = (int) cameraLocation.getSpeed();
        String speedString = getString(R.string.speed_limit, currentSpeed);
        log.d("updateApproachNotification() setting speedlmit to " + speedString);
        speedLimit.setText(speedString);

        log.d("updateApproachNotification() setting distanceProgress max to " + alertRange);
        // The bar maximum follows alertRange, which may have changed in settings since the last
        // approach.
        distanceProgress.setMax(alertRange);

        log.d("updateApproachNotification speedLimit=" + currentSpeed);
        log.d("updateApproachNotification distanceProgress max" + alertRange);
    }

    /**
     * Ad version of the approach layout: it hides the speed limit box, shows the turn hint and
     * offer road, swaps in the coffee drawable and restarts the distance loop like the camera
     * approach. It reads lastAdLocation, which the ad callbacks set before this state is entered.
     */
    private void showTurnForCoffeeNotification(boolean isStateRestore) {
        log.d("showTurnForCoffeeNotification()");
        if (lastAdLocation == null) {
            log.d("showTurnForCoffeeNotification() - ad location is null");
        }

        speedLimitContainer.setVisibility(View.INVISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        turnIcon.setVisibility(View.VISIBLE);
        adTurnTextContainer.setVisibility(View.VISIBLE);
        adOfferRoad.setVisibility(View.VISIBLE);
        adOfferRoad.setText(lastAdLocation.getAd_offer_road());
        distanceProgress.setProgressDrawable(coffeeBar);
        distanceProgress.setVisibility(View.VISIBLE);
        distanceText.setVisibility(View.VISIBLE);
        fullAdView.setVisibility(View.GONE);

        if (lastApproachDistance != LAST_APPROACH_DISTANCE_NONE) {
            distanceText.setText(getString(R.string.meters, lastApproachDistance));
            log.d("showTurnForCoffeeNotification: Restoring the last approach distance value of " + lastApproachDistance);
        } else if (TextUtils.equals(distanceText.getText(), getString(R.string.meters))) {
            // On first approach, placeholder text temporarily populates the spot where distance used to be
            distanceText.setText("");
            log.d("showTurnForCoffeeNotification: Clearing the placeholder text in the approach text");
        }

        if (isStateRestore) {
            FadeAnimation.fadeInNow(speedUnitText);
        } else {
            FadeAnimation.fadeIn(speedUnitText, 300);
        }

        speedText.setVisibility(View.INVISIBLE);
        speedTextApproach.setVisibility(View.VISIBLE);

        distanceProgress.removeCallbacks(approachRunnable);
        distanceProgress.postDelayed(approachRunnable, APPROACH_TICK);
    }

    /**
     * Shows the ad offer without the turn hint and hides the distance bar and text. No distance
     * loop is posted, and any running loop stops at its next tick because this state is not one
     * that reposts.
     */
    private void showCoffeeNotification(boolean isStateRestore) {
        log.d("showCoffeeNotification()");
        if (lastAdLocation == null) {
            log.d("showCoffeeNotification() - ad location is null");
        }

        speedLimitContainer.setVisibility(View.INVISIBLE);
        distanceProgress.setVisibility(View.INVISIBLE);
        distanceText.setVisibility(View.INVISIBLE);
        adContainer.setVisibility(View.VISIBLE);
        turnIcon.setVisibility(View.INVISIBLE);
        adTurnTextContainer.setVisibility(View.GONE);
        adOfferRoad.setVisibility(View.VISIBLE);
        adOfferRoad.setText(lastAdLocation.getAd_offer_road());
        fullAdView.setVisibility(View.GONE);

        if (lastApproachDistance != LAST_APPROACH_DISTANCE_NONE) {
            distanceText.setText(getString(R.string.meters, lastApproachDistance));
            log.d("showTurnForCoffeeNotification: Restoring the last approach distance value of " + lastApproachDistance);
        } else if (TextUtils.equals(distanceText.getText(), getString(R.string.meters))) {
            // On first approach, placeholder text temporarily populates the spot where distance used to be
            distanceText.setText("");
            log.d("showTurnForCoffeeNotification: Clearing the placeholder text in the approach text");
        }

        if (isStateRestore) {
            FadeAnimation.fadeInNow(speedUnitText);
        } else {
            FadeAnimation.fadeIn(speedUnitText, 300);
        }
    }

    /**
     * Returns to the plain speed display, resets the colours, and clears the location history and
     * last distance, so the next approach starts without stale samples.
     */
    private void removeApproachNotification() {

        log.d("removeApproachNotification()");
        speedLimitContainer.setVisibility(View.INVISIBLE);
        cameraIcon.setVisibility(View.INVISIBLE);
        speedLimit.setVisibility(View.INVISIBLE);
        distanceProgress.setVisibility(View.INVISIBLE);
        distanceText.setVisibility(View.INVISIBLE);
        adContainer.setVisibility(View.INVISIBLE);
        adOfferRoad.setVisibility(View.INVISIBLE);
        fullAdView.setVisibility(View.GONE);

        if (!fullUi) {
            // In minimal UI the unit text is hidden again, because the approach states had made it
            // visible.
            FadeAnimation.fadeOut(speedUnitText, 300);
        }

        speedText.setTextColor(getResources().getColor(R.color.speed_default));
        speedUnitText.setTextColor(getResources().getColor(R.color.speed_default));

        speedText.setVisibility(View.VISIBLE);
        speedTextApproach.setVisibility(View.INVISIBLE);

        clearLocs();

        lastApproachDistance = LAST_APPROACH_DISTANCE_NONE;
    }

    /**
     * Red text marks the driver as over the target's speed limit in both the normal and approach
     * speed views.
     */
    private void showDriverOverSpeedLimitAlert() {
        log.d("showDriverOverSpeedLimitAlert()");
        speedText.setTextColor(getResources().getColor(R.color.red));
        speedTextApproach.setTextColor(getResources().getColor(R.color.red));
        speedUnitText.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * Green text marks a camera approach within the limit, replacing any earlier red.
     */
    private void removeDriverOverSpeedLimitAlert() {
        log.d("removeDriverOverSpeedLimitAlert()");
        speedText.setTextColor(getResources().getColor(R.color.green));
        speedTextApproach.setTextColor(getResources().getColor(R.color.green));
        speedUnitText.setTextColor(getResources().getColor(R.color.green));
    }

    /**
     * Resets the speed colours and colours the distance text for the ad approach.
     */
    private void showCoffeeAlert() {
        log.d("showCoffeeAlert()");
        speedText.setTextColor(getResources().getColor(R.color.speed_default));
        speedUnitText.setTextColor(getResources().getColor(R.color.speed_default));
        speedTextApproach.setTextColor(getResources().getColor(R.color.speed_default));
        distanceText.setTextColor(getResources().getColor(R.color.coffee));
    }

    public void showDialogGpsOff() {
        log.d("showDialogGpsOff()");
        // Both onStart and onLocationStatusEvent can request this dialog, so an existing one is
        // reused rather than stacked.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_NO_GPS);
        if (fragment == null) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(REQUEST_DIALOG_NO_GPS, R.string.app_name,
                    R.string.msg_enable_gps);
            dialog.show(getSupportFragmentManager(), TAG_DIALOG_NO_GPS);
        }
    }

    /**
     * Explains the background service the first time. OK records the warning as done and starts
     * the service, which finishes this activity.
     */
    public void showDialogServiceStart() {
        log.d("showDialogServiceStart()");
        ConfirmDialogFragment fragment;

        fragment = ConfirmDialogFragment.newInstance(REQUEST_DIALOG_SERVICE_START, R.string.confirm_background_title,
                R.string.confirm_background_service_will_now_be_started);

        fragment.show(getSupportFragmentManager(), TAG_DIALOG_SERVICE_START);
    }

    public void showDialogMirrorStart() {
        log.d("showDialogMirrorStart()");
        ConfirmDialogFragment fragment;

        fragment = ConfirmDialogFragment.newInstance(REQUEST_DIALOG_MIRROR_START, R.string.confirm_mirror_title,
                R.string.confirm_mirror_description);

        fragment.show(getSupportFragmentManager(), TAG_DIALOG_MIRROR_START);

    }

    @Override
    public void onConfirmDialogButtonPressed(int requestCode, int whichButton) {
        log.d("onConfirmDialogButtonPressed()");
        switch (requestCode) {
            case REQUEST_DIALOG_NO_GPS: {
                log.d("onConfirmDialogButtonPressed() case REQUEST_DIALOG_NO_GPS");
                // Any answer other than OK, or having no location settings screen, closes the
                // app because it cannot work without GPS.
                if (whichButton == ConfirmDialogFragment.BUTTON_OK) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            }
            case REQUEST_DIALOG_SERVICE_START: {
                log.d("onConfirmDialogButtonPressed() case REQUEST_DIALOG_SERVICE_START");
                if (whichButton == ConfirmDialogFragment.BUTTON_OK) {
                    SharedPrefsHelper.setServiceWarningDone(this, true);
                    startBackgroundService(true);
                }
                break;
            }
            case REQUEST_DIALOG_MIRROR_START: {
                log.d("onConfirmDialogButtonPressed() case REQUEST_DIALOG_MIRROR_START");
                if (whichButton == ConfirmDialogFragment.BUTTON_OK) {
                    SharedPrefsHelper.setMirrorWarningDone(this, true);
                    toggleMirrorMode();
                }

                break;
            }
            case REQUEST_DIALOG_MIRROR_BUY: {
                log.d("onConfirmDialogButtonPressed() on REQUEST_DIALOG_MIRROR_BUY");
                if (whichButton == ConfirmDialogFragment.BUTTON_OK) {
                    // Start billing

                    AnalyticsUtil.onInAppPurchaseInit(this, true);

                    IabHelper.OnIabPurchaseFinishedListener purchasedFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // Records the purchase both on the application object and in shared
                            // preferences, so the bought check in the mirror button sees it now
                            // and after restarts.
                            if (!result.isFailure() && iabHelper != null && info.getSku().equals("")) {
                                // Mirror mode was bought
                                ((SpeedApplication) getApplication()).setIsMirrorModeBought(true);
                                SharedPrefsHelper.saveMirrorModeBought(SpeedActivity.this);

                                AnalyticsUtil.onPurchaseCompleted(SpeedActivity.this, info.getOrderId(),
                                        0.99, "", info.getSku());
                            }
                        }
                    };

                    // The purchase starts only after setup succeeded. Otherwise the user sees a
                    // billing-unavailable toast.
                    if (iabHelper != null && isIabHelperSetup == true) {

                        // The helper returns its result through onActivityResult with
                        // RESULT_MIRROR_MODE_PURCHASE, which is forwarded to handleActivityResult.
                        iabHelper.launchPurchaseFlow(this, "", RESULT_MIRROR_MODE_PURCHASE, purchasedFinishedListener);

                    } else {
                        Toast.makeText(this, R.string.msg_billing_not_available, Toast.LENGTH_LONG).show();
                    }

                }
                break;
            }
        }
    }

    @Override
    public void onConfirmDialogCanceled(int requestCode) {
        log.d("onConfirmDialogCanceled()");
        switch (requestCode) {
            case REQUEST_DIALOG_NO_GPS: {
                log.d("onConfirmDialogCanceled() case REQUEST_DIALOG_NO_GPS");
                finish();
                break;
            }
            case REQUEST_DIALOG_SERVICE_START: {
                log.d("onConfirmDialogCanceled() case REQUEST_DIALOG_SERVICE_START");
                break;
            }
            case REQUEST_DIALOG_MIRROR_START: {
                log.d("onConfirmDialogCanceled() on REQUEST_DIALOG_MIRROR_START");
                break;
            }
            case REQUEST_DIALOG_MIRROR_BUY: {
                log.d("onConfirmDialogCanceled() on REQUEST_DIALOG_MIRROR_BUY");
                AnalyticsUtil.onInAppPurchaseInit(this, false);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.d("onActivityResult()");
        if (requestCode == REQUEST_SETTINGS) {
            log.d("onActivityResult() requestCode=" + REQUEST_SETTINGS);
            // Clears the flag and reloads the alert range that the settings screen may have
            // changed. The new range reaches the progress bar on the next approach update.
            isSettingStarted = false;
            alertRange = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE).getInt(
                    Constants.PREFS_KEY_ALERT_RANGE, Constants.DEFAULT_ALERT_RANGE);
        } else if (requestCode == RESULT_MIRROR_MODE_PURCHASE && iabHelper != null) {
            // Hands the purchase result to the helper, which calls the purchase listener built in
            // onConfirmDialogButtonPressed.
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills and shows the full-page offer from lastAdLocation and restores the plain speed display
     * behind it. With no ad location it only logs and leaves the views as they are.
     */
    private void showFullAd() {
        log.d("showFullAd");
        if (lastAdLocation == null) {
            log.d("showFullAd: ad no longer exists");
        } else {
            fullAdView.setVisibility(View.VISIBLE);

            textFullAdOffer.setText(lastAdLocation.getAd_offer());
            textFullAdOfferDesc.setText(lastAdLocation.getAd_description());
            // toUpperCase uses the default locale.
            textFullAdCodeDesc.setText(lastAdLocation.getAd_codename_description().toUpperCase());
            String codename = "\"" + lastAdLocation.getAd_codename() + "\"";
            textFullAdCode.setText(codename);

            adContainer.setVisibility(View.INVISIBLE);
            adOfferRoad.setVisibility(View.INVISIBLE);

            speedText.setTextColor(getResources().getColor(R.color.speed_default));
            speedUnitText.setTextColor(getResources().getColor(R.color.speed_default));
            speedText.setVisibility(View.VISIBLE);
            speedTextApproach.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies view visibility for the new uiState. oldState is used only to detect a restore from
     * UI_STATE_NONE, which skips fade animations in the show methods.
     */
    protected void onStateChange(int oldState) {
        log.d("onStateChange(), oldState: " + oldState + ", newState: " + uiState);

        // Hide/show the relevant UI elements for each state
        if (uiState != UI_STATE_SEARCHING_GPS) {
            gpsSearchSpeed.setVisibility(View.GONE);
            LooperAnimation.stop(gpsSearchSpeed);
        }
        if (uiState != UI_STATE_INIT_GPS) {
            determiningLocationContainer.setVisibility(View.GONE);
            LooperAnimation.stop(gpsSearch);
            speedUnitText.setVisibility(View.VISIBLE);
        }

        if (uiState == UI_STATE_NORMAL) {
            // Returning to normal restarts the dimming countdown and removes any approach or ad
            // views.
            resetInactivityTimer();

            removeApproachNotification();
            if (fullUi) {
                FadeAnimation.fadeInNow(speedUnitText);
            }

        } else if (uiState == UI_STATE_ALERT_RANGE_NORMAL) {
            log.d("onStateChange() uiState=" + UI_STATE_ALERT_RANGE_NORMAL);

            // Camera approach within the limit: approach layout plus green colouring.
            showApproachNotification(oldState == UI_STATE_NONE);
            removeDriverOverSpeedLimitAlert();

        } else if (uiState == UI_STATE_ALERT_RANGE_OVER_SPEED) {
            log.d("onStateChange() uiState=" + UI_STATE_ALERT_RANGE_OVER_SPEED);

            showApproachNotification(oldState == UI_STATE_NONE);
            showDriverOverSpeedLimitAlert();

        } else if (uiState == UI_STATE_AD_ALERT_RANGE) {
            log.d("onStateChange() uiState=" + UI_STATE_AD_ALERT_RANGE);

            // Ad approach: layout first, then showCoffeeAlert resets the speed colours and colours
            // the distance text.
            showTurnForCoffeeNotification(oldState == UI_STATE_NONE);
            showCoffeeAlert();

        } else if (uiState == UI_STATE_AD_ALERT_WITHOUT_TURN) {
            log.d("onStateChange() uiState=" + UI_STATE_AD_ALERT_WITHOUT_TURN);
            // The driver slowed down near the ad location, show the offer without the turn hint

            showCoffeeNotification(oldState == UI_STATE_NONE);

        } else if (uiState == UI_STATE_AD_FULL_PAGE_VIEW) {
            log.d("onStateChange() uiState=" + UI_STATE_AD_FULL_PAGE_VIEW);

            showFullAd();

        } else if (uiState == UI_STATE_SEARCHING_GPS) {
            removeApproachNotification();
            speedText.setVisibility(View.VISIBLE);
            // The shown speed drops to 0 while the fix is lost, instead of freezing at the last
            // value.
            afterGettingANewSpeedValue(0); // Speed=0 until we have one

            gpsSearchSpeed.setVisibility(View.VISIBLE);
            LooperAnimation.startAnimationIfNotStartedYet(gpsSearchSpeed, R.anim.gps_anim, getApplicationContext(),
                    LOOPER_ANIMATION_DURATION);

        } else if (uiState == UI_STATE_INIT_GPS) {
            removeApproachNotification();
            // First fix: the speed and unit are hidden behind the determining-location view until
            // a state with a speed arrives.
            speedUnitText.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            determiningLocationContainer.setVisibility(View.VISIBLE);
            LooperAnimation.startAnimationIfNotStartedYet(gpsSearch, R.anim.gps_anim, getApplicationContext(),
                    LOOPER_ANIMATION_DURATION);

        } else if (uiState == UI_STATE_NONE) {
            log.d("onStateChange() call removeApproachNotification()");
            removeApproachNotification();
        }
    }

    public void setFullUi(boolean full) {
        setFullUi(full, true);
    }

    /**
     * Ignores calls that do not change fullUi. Going full restarts the dimming countdown, while
     * going minimal leaves it stopped, since the callback that got here has already fired.
     */
    public void setFullUi(boolean full, boolean withAnimation) {
        log.d("setFullUi() full=" + full + "withAnimation=" + withAnimation);
        if (fullUi == full) {
            return;
        }

        fullUi = full;

        if (full) {
            setToMinimalUI(false, withAnimation);
            resetInactivityTimer();
        } else {
            setToMinimalUI(true, withAnimation);
        }
    }

    public void setToState(int state) {
        // Same-state calls are ignored, so repeated updates in one state do not rerun
        // onStateChange or restart the approach loop.
        if (uiState != state) {
            log.d("setToState() state=" + state);
            int oldState = this.uiState;
            this.uiState = state;
            onStateChange(oldState);
        }
    }

    public void resetInactivityTimer() {
        log.d("resetInactivityTimer()");
        // Removing first keeps only one pending callback, so each interaction pushes the deadline
        // a full 5000 ms out.
        inactivityHandler.removeCallbacks(inactivityCallback);
        inactivityHandler.postDelayed(inactivityCallback, INACTIVITY_TIMEOUT);
    }

    public void stopInactivityTimer() {
        log.d("stopInactivityTimer()");
        inactivityHandler.removeCallbacks(inactivityCallback);
    }

    @Override
    public void onUserInteraction() {
        log.d("onUserInteraction()");

        // The first touch on a dimmed screen restores the full UI. Later touches only extend the
        // countdown.
        if (fullUi) {
            resetInactivityTimer();
        } else {
            setFullUi(true);
        }
    }

    protected void startBackgroundServiceWithNotificationIfNeeded() {
        // The service starts directly once the warning was accepted, otherwise after the dialog's
        // OK.
        if (SharedPrefsHelper.isServiceWarningDone(this)) {

            startBackgroundService(true);

        } else {
            showDialogServiceStart();
        }
    }

    protected void startBackgroundService(boolean bgMode) {
        log.d("startBackgroundService()");
        Intent bgServiceIntent = new Intent(this, SpeedBackgroundService.class);
        // The last alert target and ad data go to the service only during a camera alert or ad
        // mode and only after an alert has played, so it can avoid replaying the same alert.
        if ((uiState == UI_STATE_ALERT_RANGE_NORMAL || uiState == UI_STATE_ALERT_RANGE_OVER_SPEED ||
                adModeActive) && !TextUtils.isEmpty(alertLastPlayedForCamera)) {
            bgServiceIntent.putExtra(SpeedBackgroundService.EXTRA_LAST_CAMERA, alertLastPlayedForCamera);
            bgServiceIntent.putExtra(SpeedBackgroundService.EXTRA_IS_AD_MODE, adModeActive);
            if (adModeActive) {
                bgServiceIntent.putExtra(SpeedBackgroundService.EXTRA_LAST_AD_LOCATION, lastAdLocation);
            }
        }
        bgServiceIntent.putExtra(SpeedBackgroundService.EXTRA_BG_MODE, bgMode);
        startService(bgServiceIntent);

        // In background mode the activity finishes and the service takes over. Screen-off starts
        // pass false and keep the activity.
        if (bgMode) {
            finish();
        }
    }


    @Override
    public Loader<List<Location>> onCreateLoader(int id, Bundle args) {

        CameraLoader camLoader;

        SpeedApplication app = (SpeedApplication) getApplication();

        // isSubscribed is a Boolean that stays null until billing answers. A null value creates
        // the loader as not subscribed.
        if (app.isSubscribed() != null ) {
            log.d("onCreateLoader() billing not checked");
            camLoader = new CameraLoader(this, app.isSubscribed());
        } else {
            // Billing still not checked
            camLoader = new CameraLoader(this, false);
        }

        return camLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Location>> loader, List<Location> data) {
        // Only logs the number of loaded locations. Nothing here reads the list.
        log.d("onLoadFinished: " + data.size());
    }

    @Override
    public void onLoaderReset(Loader<List<Location>> loader) {
        log.d("onLoaderReset");
    }

    /**
     * Display the speed, converted from m/s to km/h
     * @param speedInMS The speed we will display, in m/s
     */
    private void afterGettingANewSpeedValue(float speedInMS) {
        log.d("afterGettingANewSpeedValue(" + speedInMS + ")");
        // Converts m/s to km/h and rounds: 13.9 m/s × 3.6 = 50.04, which shows as "50". The same
        // value goes to both speed views, because only one of them is visible at a time.
        String speedString = String.valueOf(Math.round(speedInMS * 3.6f));

        log.d("afterGettingANewSpeedValue setting speedText to " + speedString);
        speedText.setText(speedString);

        String approachString = String.valueOf(Math.round(speedInMS * 3.6f));

        log.d("afterGettingANewSpeedValue setting speedTextApproach to " + approachString);
        speedTextApproach.setText(approachString);

    }

    @Override
    public void onLocationStatusEvent(int status) {
        log.d("onLocationStatusEvent - status: " + status);
        // A lost fix or GPS turned off drops to the searching state unless a search state is
        // already showing.
        if ((status == SpeedApplication.GPS_STATUS_LOC_LOST || status == SpeedApplication.GPS_STATUS_GPS_TURNED_OFF)
            && uiState != UI_STATE_SEARCHING_GPS
            && uiState != UI_STATE_INIT_GPS) {

            setToState(UI_STATE_SEARCHING_GPS);
        }
        // The dialog appears only if GPS is still off when the event is handled.
        if (status == SpeedApplication.GPS_STATUS_GPS_TURNED_OFF && !Util.isGPSEnabled(this)) {
            log.d("onLocationStatusEvent() GPS was turned off, showing dialog");
            showDialogGpsOff();
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        log.d("onLocationChanged(" + location + ")");

        if (adModeActive && lastAdLocation != null) {
            // Whether the full ad is visible is passed in so the ad flow can keep it on screen
            // rather than restart the approach.
            CameraDetectionUtil.startAdFlow(location, alertRange, lastAdLocation, isFullAdVisible(), new CameraDetectionUtil.AdModeCallback() {

                @Override
                public void onCarSpeedMissingOrZero(Location location, boolean speedIsMissing) {
                    log.d("onCarSpeedMissingOrZero");
                    // While the full-page ad shows, a missing or zero speed changes nothing, so
                    // the offer stays up.
                    if (!isFullAdVisible()) {
                        if (speedIsMissing) {
                            log.d("onCarSpeedMissingOrZero (speedIsMissing)");
                            setToState(UI_STATE_SEARCHING_GPS);
                        } else if (!speedIsMissing) {
                            log.d("onCarSpeedMissingOrZero (!speedIsMissing)");
                            afterGettingANewSpeedValue(0.0f);
                            setToState(UI_STATE_NORMAL);
                            // Keep the approach prediction going with the last camera location
                            if (haveLocs()) {
                                // Pairs the stationary device position with the last target, so
                                // the approach history gets a sample with no movement.
                                pushLocs(location, lastCameraLoc[0]);
                            }
                        }
                    }
                }

                @Override
                public void onCarSpeedDetermined(Location location, float speedInMS) {
                    log.d("onCarSpeedDetermined");
                    afterGettingANewSpeedValue(speedInMS);
                    setToState(UI_STATE_NORMAL);
                }

                @Override
                public void onCarInAlertRange(int distanceToCamera, Location deviceLocation, Location cameraLocation, boolean isOverSpeedLimit, float carSpeedInMS) {
                    log.d("onCarInAlertRange(" + distanceToCamera + ", " + deviceLocation.toString() +
                            ", " + cameraLocation.toString() + ", " + isOverSpeedLimit + ", " + carSpeedInMS + ")");
                    // A real camera inside the alert range takes priority and ends ad mode.
                    // lastAdLocation is kept but is not used until ad mode is set again.
                    adModeActive = false;

                    afterGettingANewSpeedValue(carSpeedInMS);

                    pushLocs(deviceLocation, cameraLocation);

                    // Only play the notification if we isn't played for this camera
                    if (Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, cameraLocation) == false) {
                        // Marks this target as played before the sound plays, so repeated updates
                        // inside the range stay silent.
                        alertLastPlayedForCamera = Util.alertAlreadyPlayedFor(cameraLocation);
                        Util.playAlertRangeNotification(SpeedActivity.this, 0);
                        AnalyticsUtil.onCameraDetected(SpeedActivity.this, deviceLocation, cameraLocation);

                    }

                    updateApproachNotification(distanceToCamera, cameraLocation);
                    if (isOverSpeedLimit) {
                        setToState(UI_STATE_ALERT_RANGE_OVER_SPEED);
                    } else {
                        setToState(UI_STATE_ALERT_RANGE_NORMAL);
                    }
                }

                @Override
                public void onCarInCoffeeAlertRange(int distanceToCamera, Location deviceLocation, Location adLocation, boolean isOverSpeedLimit, float carSpeedInMS) {
                    log.d("onCarInCoffeeAlertRange(" + distanceToCamera + ", " + deviceLocation.toString() +
                            ", " + adLocation.toString() + ", " + isOverSpeedLimit + ", " + carSpeedInMS + ")");
                    // Keeps ad mode on, so following updates stay in the ad flow.
                    adModeActive = true;

                    afterGettingANewSpeedValue(carSpeedInMS);

                    pushLocs(deviceLocation, adLocation);

                    if (Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, adLocation) == false) {
                        alertLastPlayedForCamera = Util.alertAlreadyPlayedFor(adLocation);
                        Util.playAlertRangeNotification(SpeedActivity.this, 1);

                        AnalyticsUtil.onReachedAdCam(SpeedActivity.this, deviceLocation, adLocation);
                    }

                    updateApproachNotification(distanceToCamera, adLocation);
                    setToState(UI_STATE_AD_ALERT_RANGE);
                }

                @Override
                public void onCarSlowedDownToTurn(int distanceToCamera, Location deviceLocation, Location adLocation, float carSpeedInMS) {
                    log.d("onCarSlowedDownToTurn()");
                    afterGettingANewSpeedValue(carSpeedInMS);

                    // The analytics event fires once, on entering the no-turn state, not on each
                    // update within it.
                    if(uiState != UI_STATE_AD_ALERT_WITHOUT_TURN){
                        AnalyticsUtil.onAdCamTurn(SpeedActivity.this, deviceLocation, adLocation);
                    }

                    setToState(UI_STATE_AD_ALERT_WITHOUT_TURN);
                }

                @Override
                public void onCarNearCaffe(int distanceToCamera, Location deviceLocation, Location adLocation, float carSpeedInMS) {
                    log.d("onCarNearCaffe()");
                    afterGettingANewSpeedValue(carSpeedInMS);

                    // Arriving at the place is reported once, on entering the full-page state.
                    // setToState then shows the offer.
                    if(uiState != UI_STATE_AD_FULL_PAGE_VIEW){
                        AnalyticsUtil.onUserAtPlace(SpeedActivity.this, deviceLocation, adLocation);
                    }

                    setToState(UI_STATE_AD_FULL_PAGE_VIEW);
                }

                @Override
                public void onCarKeepShowingFullAd(int distanceToCamera, Location deviceLocation, Location adLocation, float carSpeedInMS) {
                    log.d("onCarKeepShowingFullAd()");
                    afterGettingANewSpeedValue(carSpeedInMS);
                }

                @Override
                public void onResumeNormalFlow(Location deviceLocation, float speedInMS) {
                    log.d("onResumeNormalFlow()");
                    // Leaving the ad flow clears both ad fields, so the next update uses the
                    // camera detector.
                    adModeActive = false;
                    lastAdLocation = null;

                    afterGettingANewSpeedValue(speedInMS);
                    setToState(UI_STATE_NORMAL);
                }
            });
        } else {
            CameraDetectionUtil.lookForApproachingCamera(location, alertRange, new CameraDetectionUtil.CameraDetectionCallback() {

                @Override
                public void onCarSpeedMissingOrZero(Location location, boolean speedIsMissing) {
                    log.d("onCarSpeedMissingOrZero");
                    if (speedIsMissing) {
                        log.d("onCarSpeedMissingOrZero (speedIsMissing)");
                        setToState(UI_STATE_SEARCHING_GPS);
                    } else if (!speedIsMissing) {
                        log.d("onCarSpeedMissingOrZero (!speedIsMissing)");
                        afterGettingANewSpeedValue(0.0f);
                        setToState(UI_STATE_NORMAL);
                        // Keep the approach prediction going with the last camera location
                        if (haveLocs()) {
                            pushLocs(location, lastCameraLoc[0]);
                        }
                    }
                }

                @Override
                public void onCarSpeedDetermined(Location location, float speedInMS) {
                    log.d("onCarSpeedDetermined");
                    afterGettingANewSpeedValue(speedInMS);
                    setToState(UI_STATE_NORMAL);
                }

                @Override
                public void onCarNotInAlertRange(Location deviceLocation, float speedInMS) {
                    log.d("onCarNotInAlertRange()");
                    afterGettingANewSpeedValue(speedInMS);
                    adModeActive = false;

                    afterGettingANewSpeedValue(speedInMS);
                    setToState(UI_STATE_NORMAL);
                }

                @Override
                public void onCarInAlertRange(int distanceToCamera, Location deviceLocation, Location cameraLocation, boolean isOverSpeedLimit, float carSpeedInMS) {
                    log.d("onCarInAlertRange(" + distanceToCamera + ", " + deviceLocation.toString() +
                            ", " + cameraLocation.toString() + ", " + isOverSpeedLimit + ", " + carSpeedInMS + ")");
                    adModeActive = false;
                    afterGettingANewSpeedValue(carSpeedInMS);
                    pushLocs(deviceLocation, cameraLocation);

                    // Only play the notification if we isn't played for this camera
                    if (Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, cameraLocation) == false) {
                        alertLastPlayedForCamera = Util.alertAlreadyPlayedFor(cameraLocation);
                        Util.playAlertRangeNotification(SpeedActivity.this, 0);

                        AnalyticsUtil.onCameraDetected(SpeedActivity.this, deviceLocation, cameraLocation);
                    }

                    updateApproachNotification(distanceToCamera, cameraLocation);
                    if (isOverSpeedLimit) {
                        setToState(UI_STATE_ALERT_RANGE_OVER_SPEED);
                    } else {
                        setToState(UI_STATE_ALERT_RANGE_NORMAL);
                    }
                }

                @Override
                public void onCarInCoffeeAlertRange(int distanceToCamera, Location deviceLocation, Location adLocation, boolean isOverSpeedLimit, float carSpeedInMS) {
                    log.d("onCarInCoffeeAlertRange(" + distanceToCamera + ", " + deviceLocation.toString() +
                            ", " + adLocation.toString() + ", " + isOverSpeedLimit + ", " + carSpeedInMS + ")");
                    // Entering an ad alert range switches on ad mode and stores the target as the
                    // ad location, so the next update goes through the ad flow. The cast requires
                    // the detector to pass an AdLocation here and throws ClassCastException
                    // otherwise.
                    adModeActive = true;
                    afterGettingANewSpeedValue(carSpeedInMS);
                    pushLocs(deviceLocation, adLocation);

                    // Only play the notification if we isn't played for this camera
                    if (Util.isAlertAlreadyPlayedFor(alertLastPlayedForCamera, adLocation) == false) {
                        alertLastPlayedForCamera = Util.alertAlreadyPlayedFor(adLocation);
                        Util.playAlertRangeNotification(SpeedActivity.this, 1);

                        AnalyticsUtil.onReachedAdCam(SpeedActivity.this, deviceLocation, adLocation);
                    }

                    updateApproachNotification(distanceToCamera, adLocation);
                    adOfferRoad.setText(((AdLocation) adLocation).getAd_offer_road());
                    lastAdLocation = ((AdLocation) adLocation);
                    setToState(UI_STATE_AD_ALERT_RANGE);
                }
            });
        }
    }

    /**
     * Shifts the newest sample into slot 1 and stores the new pair with the current time. For
     * example, pushes at t = 0 and t = 2000 ms leave lastLocTime = {2000, 0}, which gives
     * approachRunnable a 2 s interval.
     */
    private void pushLocs(Location dev, Location cam) {
        log.d("pushLocs()");
        lastDeviceLoc[1] = lastDeviceLoc[0];
        lastCameraLoc[1] = lastCameraLoc[0];
        lastLocTime[1] = lastLocTime[0];

        lastDeviceLoc[0] = dev;
        lastCameraLoc[0] = cam;
        lastLocTime[0] = System.currentTimeMillis();
    }

    private void clearLocs() {
        log.d("clearLocs()");
        // Replaces the arrays rather than nulling their slots, so approachRunnable finds nulls and
        // stops reposting.
        lastDeviceLoc = new Location[] {null, null};
        lastCameraLoc = new Location[] {null, null};
        lastLocTime = new Long[] {null, null};
    }

    private boolean haveLocs() {
        // True once at least one pair has been pushed since the last clear.
        return lastDeviceLoc[0] != null && lastCameraLoc[0] != null;
    }

    private void showDialogBuyMirrorMode() {
        ConfirmDialogFragment fragment;
        // Reuses a buy dialog already on screen, for example one restored after rotation, instead
        // of adding a second.
        fragment = (ConfirmDialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_MIRROR_BUY);
        if (fragment == null) {
            fragment = ConfirmDialogFragment.newInstance(REQUEST_DIALOG_MIRROR_BUY, R.string.confirm_mirror_buy_title,
                    R.string.confirm_mirror_buy_description, getString(R.string.btn_buy));
            fragment.show(getSupportFragmentManager(), TAG_DIALOG_MIRROR_BUY);
        }
    }

    private void startBillingService() {
        // Creates the helper with the app's public key. Setup runs asynchronously, and
        // SpeedActivitySetupListener then queries the inventory through
        // SpeedActivityInventoryListener.
        iabHelper = new IabHelper(this, Constants.PUBLIC_KEY);
        iabHelper.startSetup(new SpeedActivitySetupListener(this, new SpeedActivityInventoryListener(this)));
    }

    private void stopBillingService() {
        // Disposes only a helper whose setup succeeded. Setting the field to null afterwards makes
        // late listener callbacks skip their work.
        if (iabHelper != null && isIabHelperSetup == true) {
            iabHelper.dispose();
        }
        iabHelper = null;

    }

    private boolean isFullAdVisible(){
        // The full ad is taken as shown exactly when its container is VISIBLE. Both show methods
        // and removeApproachNotification set it to GONE.
        return fullAdView.getVisibility() == View.VISIBLE;
    }
}
