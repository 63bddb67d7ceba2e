/*
 * Robolectric tests for the settings screen reached from the speed screen: the alert-range seek
 * bar, the audio checkbox, the company links, the update status line, and the subscription and
 * update path. Stored values are checked directly in the "AlertRanges" preferences. Billing is
 * steered through IabHelper's setters, and the camera data download through a local
 * CameraDataServer.
 */
package com.obvara.android.speed.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvara.android.speed.R;
import com.obvara.android.speed.util.IabHelper;
import com.obvara.android.speed.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.CameraDataServer;
import stubs.Phone;

/** The settings screen, opened from the speed screen's settings button (job 8). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Phone phone = new Phone();
    /**
     * The same preferences file the app writes its settings to, read here to check what was
     * stored.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AlertRanges", Context.MODE_PRIVATE);

    private SettingActivity openSettings() {
        SpeedActivity speed = (SpeedActivity) phone.launch();
        phone.tap(speed.findViewById(R.id.btn_settings));
        // The settings button starts the settings screen, which the Phone helper then reports as
        // the top activity.
        return (SettingActivity) phone.top();
    }

    private static int slide(SettingActivity settings, int progress) {
        SeekBar bar = settings.findViewById(R.id.seek_distance_warning);
        bar.setProgress(progress);
        // setProgress alone does not end a drag, so the stop-tracking callback is invoked by hand;
        // as the assertions below show, that callback snaps the bar and saves the range.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return bar.getProgress();
    }

    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void alertRangeSnapsToAStopIsStoredOnlyWhenChangedAndUsedOnReturn() {
        SettingActivity settings = openSettings();
        assertEquals(100, ((SeekBar) settings.findViewById(R.id.seek_distance_warning)).getProgress());
        // 120 snaps back to the current stop of 100, and an unchanged range writes nothing.
        assertEquals(100, slide(settings, 120));
        assertFalse(prefs.contains("alertRange"));
        // Stop 0 stores 1500 m and stop 200 stores 500 m; 30 snaps down to 0 and 180 snaps up to
        // 200, the nearest stops.
        assertEquals(0, slide(settings, 30));
        assertEquals(1500, prefs.getInt("alertRange", 0));
        assertEquals(200, slide(settings, 180));
        assertEquals(500, prefs.getInt("alertRange", 0));

        phone.back();
        SpeedActivity speed = (SpeedActivity) phone.top();
        // With the range now 500 m, a camera 700 m ahead gives no alert, but at 450 m the alert
        // starts, under the limit at 60.
        phone.fix(59.43, AlertTest.west(59.43, 24.75, 700), 60f, 90);
        assertEquals(SpeedActivity.UI_STATE_NORMAL, speed.uiState);
        phone.fix(59.43, AlertTest.west(59.43, 24.75, 450), 60f, 90);
        assertEquals(SpeedActivity.UI_STATE_ALERT_RANGE_NORMAL, speed.uiState);
    }

    @Test
    public void audioCheckboxStoresAudioAlert() {
        SettingActivity settings = openSettings();
        CheckBox audio = settings.findViewById(R.id.audio_checkbox);
        assertTrue(audio.isChecked());
        // The box starts checked, and one tap stores audio alerts as off.
        phone.tap(audio);
        assertFalse(prefs.getBoolean("audioAlert", true));
    }

    @Test
    public void companyLinkAndLogoOpenTheBrowserAndTheRecommendationShows() {
        SettingActivity settings = openSettings();
        View link = settings.findViewById(R.id.mobiLink);
        ViewGroup parent = (ViewGroup) link.getParent();
        phone.tap(link);
        // The view after the link in its parent is the logo; both taps must open the same address
        // in a browser.
        phone.tap(parent.getChildAt(parent.indexOfChild(link) + 1));
        assertEquals(2, phone.openedElsewhere.size());
        for (Intent browser : phone.openedElsewhere) {
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://www.company.example", browser.getDataString());
        }
        assertEquals(settings.getString(R.string.setting_endnoteSecond), text(settings, R.id.recommendation_text));
    }

    @Test
    public void neverUpdatedThenTheSubscriptionDialogWhoseFlowAnswersUnpaid() {
        SettingActivity settings = openSettings();
        // With no update time stored, the status line reads never updated.
        assertEquals(settings.getString(R.string.txt_never_update), text(settings, R.id.updateTextView));
        phone.tap(settings.findViewById(R.id.updateButton));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.title_subscription), shadowOf(dialog).getTitle().toString());
        // A never-updated install has 0 days left before an update is due, as getDaysToUpdate
        // returns.
        assertEquals(settings.getString(R.string.msg_remaining, 0), shadowOf(dialog).getMessage().toString());
        // The purchase flow answers unpaid, so the update button stays and no toast appears.
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.findViewById(R.id.updateButton).isShown());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBillingSubscribeShowsBillingNotAvailable() {
        IabHelper.setAvailable(false);
        SettingActivity settings = openSettings();
        phone.tap(settings.findViewById(R.id.updateButton));
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.msg_billing_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscriberGetsAnUpdateInsteadOfTheButtonAndAFailedOneGivesTheConnectionErrorToast() {
        IabHelper.setOwned("", true);
        SettingActivity settings = openSettings();
        // An owner gets no update button. With no data server running, the automatic update fails
        // and a connection-error toast shows.
        assertEquals(View.GONE, settings.findViewById(R.id.updateButton).getVisibility());
        assertEquals(settings.getString(R.string.msg_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscriberSeesTheTimeOfTheLastUpdate() throws Exception {
        IabHelper.setOwned("", true);
        // The local server serves the bundled camera and ad data, and try-with-resources closes it
        // after the checks.
        try (CameraDataServer server = new CameraDataServer(Files.readAllBytes(Paths.get("stubs/camerasads.json")))) {
            SettingActivity settings = openSettings();
            String time = SharedPrefsHelper.getLastUpdateTimeString(settings);
            // The update succeeds and stores its time. The status line shows that time, formatted
            // the same way and rendered from HTML, as the screen does.
            assertEquals(Html.fromHtml(settings.getString(R.string.txt_last_updated, time)).toString(), text(settings, R.id.updateTextView));
        }
    }
}
