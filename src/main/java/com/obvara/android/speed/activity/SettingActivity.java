/*
 * Runs the settings screen. It loads the alert range and the audio-alert flag from shared
 * preferences into a three-position slider and a checkbox, and writes each change back. It also
 * shows the last camera update time and offers a subscription through in-app billing. For
 * subscribers, or right after a successful purchase, it starts one CameraLoader with id 0. When
 * that load finishes the update text is refreshed; when it fails a toast is shown. Billing setup
 * finishes asynchronously, so every billing call first checks isIabHelperSetupDone. The purchase
 * result reaches the purchase listener only through onActivityResult.
 */
package com.obvara.android.speed.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvara.android.speed.R;
import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.fragment.ConfirmDialogFragment;
import com.obvara.android.speed.loader.CameraLoader;
import com.obvara.android.speed.util.AnalyticsUtil;
import com.obvara.android.speed.util.Constants;
import com.obvara.android.speed.util.IabHelper;
import com.obvara.android.speed.util.IabResult;
import com.obvara.android.speed.util.Purchase;
import com.obvara.android.speed.util.SharedPreferencesCompat;
import com.obvara.android.speed.util.SharedPrefsHelper;

import ee.fentalix.scrolls.Log;

import java.util.List;

/**
 * SettingActivity for the app
 */
public class SettingActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<List<Location>>,
        ConfirmDialogFragment.ConfirmDialogFragmentListener, CameraLoader.CameraUpdateFailureListener {

    /**
     * Tapping this button opens the subscription dialog. It is hidden for subscribers, because
     * their loader starts without it.
     */
    private ImageButton buttonUpdate;
    /**
     * Shows either the last update time or the never-updated text. It is refreshed when the loader
     * finishes and when an update fails.
     */
    private TextView updateTextview;

    private Log log = Log.getInstance(getClass().getSimpleName());

    /**
     * Request code for the subscription ConfirmDialogFragment; both dialog callbacks ignore any
     * other code.
     */
    private static final int REQUEST_DIALOG_SUBSCRIPTION = 1001;
    /**
     * Request code for the billing purchase flow; onActivityResult passes only this code on to
     * iabHelper.
     */
    private static final int REQUEST_SUBSCRIPTION = 1002;

    private static final String TAG_DIALOG_SUBSCRIPTION = "com.obvara.android.speed.TAG_DIALOG_SUBSCRIPTION";

    /**
     * The single loader, created lazily in onCreateLoader, reused on later calls and cleared in
     * onDestroy.
     */
    private CameraLoader loader;

    private IabHelper iabHelper;
    /**
     * Stays false until the asynchronous billing setup reports success. Purchase launch, result
     * handling and dispose all check it, so if setup fails or is unfinished, pressing OK only
     * shows a toast.
     */
    private boolean isIabHelperSetupDone;
    private static final String MOBI_URL = "http://www.company.example";
    /**
     * Slider positions for the three alert ranges; the lower the progress, the larger the range,
     * so position 0 means 1500 m.
     */
    private static final int DISTANCE_SLIDER_1500 = 0;
    private static final int DISTANCE_SLIDER_1000 = 100;
    private static final int DISTANCE_SLIDER_500 = 200;

    /**
     * The method will be called when the settingActivity was started.
     * The method initialize some option and sets them to UI.
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.setting);
        final SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS, MODE_PRIVATE);

        int warningDistance = prefs.getInt(Constants.PREFS_KEY_ALERT_RANGE, Constants.DEFAULT_ALERT_RANGE);
        final SeekBar warningDistanceSeek = (SeekBar) findViewById(R.id.seek_distance_warning);
        // Only the stored values 500, 1000 and 1500 move the slider; any other stored range leaves
        // it at its layout position.
        switch (warningDistance) {
            case 500:
                warningDistanceSeek.setProgress(DISTANCE_SLIDER_500);
                break;
            case 1000:
                warningDistanceSeek.setProgress(DISTANCE_SLIDER_1000);
                break;
            case 1500:
                warningDistanceSeek.setProgress(DISTANCE_SLIDER_1500);
                break;
        }

        prefs.getLong(Constants.PREFS_KEY_LAST_UPDATE, 1351845332468L);

        findViewById(R.id.mobiLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(MOBI_URL);
            }
        });


        warningDistanceSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // no action

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // no action
            }

            // On release the slider snaps to one of three positions. Progress up to 50 gives 1500
            // m, 51 to 150 gives 1000 m, and anything above 150 gives 500 m. For example, a
            // release at 120 snaps to 100 and selects 1000.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = warningDistanceSeek.getProgress();
                int originalRange = prefs.getInt(Constants.PREFS_KEY_ALERT_RANGE, Constants.DEFAULT_ALERT_RANGE);
                int alertRange;
                if (progress <= 50) {
                    warningDistanceSeek.setProgress(DISTANCE_SLIDER_1500);
                    log.d("Alertrange set to 1500m");
                    alertRange = 1500;
                } else if (progress > 50 && progress <= 150) {
                    warningDistanceSeek.setProgress(DISTANCE_SLIDER_1000);
                    log.d("Alertrange set to 1000m");
                    alertRange = 1000;
                } else {
                    warningDistanceSeek.setProgress(DISTANCE_SLIDER_500);
                    log.d("Alertrange set to 500m");
                    alertRange = 500;
                }
                // The preference is written only when the range actually changes, so snapping back
                // to the stored position writes nothing.
                if (alertRange != originalRange) {
                    SharedPreferencesCompat.apply(prefs.edit().putInt(Constants.PREFS_KEY_ALERT_RANGE, alertRange));
                }
            }
        });

        CheckBox audioAlert = (CheckBox) findViewById(R.id.audio_checkbox);

        // Audio alerts count as on when the key has never been stored.
        audioAlert.setChecked(prefs.getBoolean(Constants.PREFS_KEY_AUDIO_ALERT, true));
        audioAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored at once; there is no separate save step.
                SharedPreferencesCompat.apply(prefs.edit().putBoolean(Constants.PREFS_KEY_AUDIO_ALERT, isChecked));
            }
        });

        TextView recommendationText = (TextView) findViewById(R.id.recommendation_text);
        recommendationText.setText(Html.fromHtml(getString(R.string.setting_endnoteSecond)));

        updateTextview = (TextView) findViewById(R.id.updateTextView);
        buttonUpdate = (ImageButton) findViewById(R.id.updateButton);
        updateLastUpdateView();
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubscriptionDialog();
            }
        });
        // A subscriber needs no button: the update starts right away, as after a purchase.
        if (Boolean.TRUE.equals(((SpeedApplication) getApplication()).isSubscribed())) {
            buttonUpdate.setVisibility(View.GONE);
            // The purchase callback starts the same loader id 0, and initLoader reuses a loader
            // that already exists under an id.
            getSupportLoaderManager().initLoader(0, null, this);
        }

        iabHelper = new IabHelper(this, Constants.PUBLIC_KEY);
        // Setup completes asynchronously, and isIabHelperSetupDone stays false until this callback
        // reports success.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                isIabHelperSetupDone = result.isSuccess();
            }
        });
    }

    /**
     * Looks up the tag first so repeated taps never stack a second dialog. The message includes
     * the days until the next update, as given by SharedPrefsHelper.
     */
    private void showSubscriptionDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_SUBSCRIPTION);
        if (fragment == null) {
            //show dialog only if it is not shown yet
            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(REQUEST_DIALOG_SUBSCRIPTION,
                    R.string.title_subscription,
                    getString(R.string.msg_remaining, SharedPrefsHelper.getDaysToUpdate(this)), getString(R.string
                    .btn_subscribe),
                    getString(R.string.btn_wait));
            dialogFragment.show(getSupportFragmentManager(), TAG_DIALOG_SUBSCRIPTION);

        }

    }

    /**
     * Opens the same link as the mobiLink view.
     */
    public void onLogoClicked(View view) {
        openLink(MOBI_URL);
    }

    /**
     * If no installed app can handle the link, the failure is only logged and the user sees
     * nothing.
     */
    private void openLink(String web_address) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_address));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            log.d("Can't open " + web_address + ", no activity present to handle intent");
        }
    }

    /**
     * Creates the camera loader if it does not exist yet and returns it.
     *
     * @param id     it will be initialized from caller site
     * @param bundle params will transfered to loader.
     * @return loader.
     */
    @Override
    public Loader<List<Location>> onCreateLoader(int id, Bundle bundle) {
        // The loader is built once with this activity as its failure listener, and later calls
        // return that same instance.
        if (loader == null) {
            loader = new CameraLoader(this, true);
            loader.setCameraUpdateFailureListener(this);
        }
        return loader;
    }

    /**
     * Loading is finished; the textview shows the last camera update time taken from sharedPrefs.
     *
     * @param listLoader - specifies, what type of loader which will be loaded
     * @param locations  - the location list, which on calculate and evaluate from loader.
     */
    @Override
    public void onLoadFinished(Loader<List<Location>> listLoader, List<Location> locations) {
        log.d("onLoadFinished");
        // Text is forced to white to undo the label colour used for the never-updated state.
        updateTextview.setTextColor(Color.WHITE);
        // The text comes from the stored update time, not from the loaded locations.
        updateTextview.setText(Html.fromHtml(getString(R.string.txt_last_updated,
                SharedPrefsHelper.getLastUpdateTimeString(this))));
        updateTextview.invalidate();
    }

    /**
     * The method only logs the reset of the loader.
     *
     * @param listLoader - specifies, which type of loader will be loaded.
     */
    @Override
    public void onLoaderReset(Loader<List<Location>> listLoader) {
        log.d("onLoaderReset");
    }

    @Override
    public void onConfirmDialogButtonPressed(int requestCode, int whichButton) {
        // Only the subscription dialog is handled; button presses from dialogs with other request
        // codes do nothing.
        if (requestCode == REQUEST_DIALOG_SUBSCRIPTION) {
            switch (whichButton) {
                // OK starts the purchase; other buttons send nothing to analytics and start no
                // purchase.
                case ConfirmDialogFragment.BUTTON_OK: {
                    AnalyticsUtil.onSubscriptionInit(this, true);
                    // If billing setup has not succeeded, no purchase starts and a toast is shown
                    // instead.
                    if (iabHelper != null && isIabHelperSetupDone) {
                        iabHelper.launchSubscriptionPurchaseFlow(this, "", REQUEST_SUBSCRIPTION, new
                                IabHelper.OnIabPurchaseFinishedListener() {
                                    @Override
                                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                        // On success the application is marked as subscribed with
                                        // mirror mode bought, the update button is hidden and the
                                        // camera loader starts, the same as the subscriber path in
                                        // onCreate. The check on iabHelper skips all of this once
                                        // onDestroy has cleared the helper.
                                        if (iabHelper != null && result.isSuccess() && info.getSku().equals("")) {
                                            SpeedApplication app = (SpeedApplication) getApplication();
                                            app.setIsMirrorModeBought(true);
                                            app.setIsSubscribed(true);
                                            buttonUpdate.setVisibility(View.GONE);
                                            getSupportLoaderManager().initLoader(0, null, SettingActivity.this);
                                            AnalyticsUtil.onPurchaseCompleted(SettingActivity.this,
                                                    info.getOrderId(), 0.99, "", info.getSku());
                                        }
                                    }
                                });
                    } else {
                        Toast.makeText(this, R.string.msg_billing_not_available, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase listener receives the result only through handleActivityResult; if setup
        // did not succeed, the result is dropped.
        if (iabHelper != null && isIabHelperSetupDone) {
            if (requestCode == REQUEST_SUBSCRIPTION) {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfirmDialogCanceled(int requestCode) {
        // A cancelled subscription dialog is reported with false, where the OK button reports
        // true.
        if (requestCode == REQUEST_DIALOG_SUBSCRIPTION) {
            AnalyticsUtil.onSubscriptionInit(this, false);
        }
    }

    /**
     * Will be called, when the activity will be destroyed. The method clear the uses loader.
     */
    @Override
    protected void onDestroy() {
        // dispose runs only after a successful setup. The field is cleared either way, which lets
        // the purchase listener see null and skip its work.
        if (iabHelper != null && isIabHelperSetupDone) {
            iabHelper.dispose();
        }
        iabHelper = null;

        if (loader != null) {
            log.d("found loader with id = 0");
            // Detaches this activity so the loader no longer calls onCameraUpdateFailed on it.
            loader.setCameraUpdateFailureListener(null);
        } else {
            log.d("found NO loader with id = 0");
        }
        loader = null;

        super.onDestroy();
    }

    /**
     * In case of a failure the method will be called. The last update time will be calculated
     * and the user could know the last update time. Afterwards is there only one Toast, which displays the failure.
     */
    @Override
    public void onCameraUpdateFailed() {
        log.d("onCameraUpdateFailed()");
        // The label is refreshed before the toast, so it shows the stored time or the
        // never-updated text.
        updateLastUpdateView();
        Toast.makeText(this, R.string.msg_connection_error, Toast.LENGTH_LONG).show();
    }

    private void updateLastUpdateView() {
        // A value of -1 means no update was ever stored; that case uses the settings label colour,
        // and every other case uses white.
        if (SharedPrefsHelper.getLastUpdateTimeValue(this) == -1L) {
            updateTextview.setText(R.string.txt_never_update);
            updateTextview.setTextColor(getResources().getColor(R.color.label_settings));
        } else {
            updateTextview.setTextColor(Color.WHITE);
            updateTextview.setText(Html.fromHtml(getString(R.string.txt_last_updated,
                    SharedPrefsHelper.getLastUpdateTimeString(this))));
        }
        updateTextview.invalidate();

    }
}
