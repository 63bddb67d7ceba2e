/*
 * Robolectric tests for the mirror button on the speed screen: the one-time warning dialog,
 * flipping the layout and locking orientation, and the in-app purchase path when mirror mode is
 * not owned. Billing is steered through IabHelper's setters, and preferences are seeded through
 * SharedPrefsHelper before launch. Results are read from the latest dialog, the latest toast, the
 * content root's mirror flag and the application-wide mirror flag.
 */
package com.obvara.android.speed.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.obvara.android.speed.R;
import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.ui.MirrorRelativeLayout;
import com.obvara.android.speed.util.IabHelper;
import com.obvara.android.speed.util.IabResult;
import com.obvara.android.speed.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

/** Mirror (HUD) mode and the billing check at start (jobs 6 and 10). */
@RunWith(RobolectricTestRunner.class)
public class MirrorBillingTest {

    private final Phone phone = new Phone();

    private static String dialogTitle() {
        // Returns the title of the most recently shown dialog, which must be an AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    private static boolean mirrored(SpeedActivity activity) {
        return ((MirrorRelativeLayout) activity.findViewById(R.id.content_root)).isMirrorModeEnabled();
    }

    @Test
    public void firstPressWarnsThenOkFlipsTheScreenAndLocksOrientationThenBackReleases() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.tap(activity.findViewById(R.id.btn_mirror));
        assertEquals(activity.getString(R.string.confirm_mirror_title), dialogTitle());
        assertFalse(mirrored(activity));

        // Accepting the warning turns mirror mode on, both in the layout and application-wide, and
        // locks the screen to portrait.
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mirrored(activity));
        assertTrue(SpeedApplication.mirrorModeEnabled);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A second press turns mirroring off and hands orientation back to the sensor; leaving
        // with back then clears the application-wide flag.
        phone.tap(activity.findViewById(R.id.btn_mirror));
        assertFalse(mirrored(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        phone.back();
        assertFalse(SpeedApplication.mirrorModeEnabled);
    }

    @Test
    public void notBoughtAsksToBuyAndTheUnpaidPurchaseLeavesMirrorModeOff() {
        // Marking the warning as shown makes the press skip it and go straight to the purchase
        // offer.
        SharedPrefsHelper.setMirrorWarningDone(RuntimeEnvironment.getApplication(), true);
        SpeedActivity activity = (SpeedActivity) phone.launch();
        assertTrue(activity.isIabHelperSetup);
        phone.tap(activity.findViewById(R.id.btn_mirror));
        assertEquals(activity.getString(R.string.confirm_mirror_buy_title), dialogTitle());
        // The purchase flow answers unpaid, so mirror mode stays off and unavailable, and no toast
        // appears.
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mirrored(activity));
        assertFalse(SharedPrefsHelper.isMirrorModeAvailable(activity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBillingTheBuyButtonShowsBillingNotAvailable() {
        // With billing reported unavailable, accepting the offer shows the not-available toast
        // instead of starting a purchase.
        IabHelper.setAvailable(false);
        SharedPrefsHelper.setMirrorWarningDone(RuntimeEnvironment.getApplication(), true);
        SpeedActivity activity = (SpeedActivity) phone.launch();
        phone.tap(activity.findViewById(R.id.btn_mirror));
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_billing_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(mirrored(activity));
    }

    @Test
    public void ownedMirrorModeTogglesOnPress() {
        // With mirror mode reported as owned, each press toggles mirroring directly.
        IabHelper.setOwned("", true);
        SharedPrefsHelper.setMirrorWarningDone(RuntimeEnvironment.getApplication(), true);
        SpeedActivity activity = (SpeedActivity) phone.launch();
        assertTrue(((SpeedApplication) activity.getApplication()).isMirrorModeBought());
        phone.tap(activity.findViewById(R.id.btn_mirror));
        assertTrue(mirrored(activity));
        phone.tap(activity.findViewById(R.id.btn_mirror));
        assertFalse(mirrored(activity));
    }

    @Test
    public void failedBillingSetupStillStartsTheCameraLoader() {
        SpeedActivity activity = (SpeedActivity) phone.launch();
        // Destroying the loader first means the later assertion can pass only if the setup
        // listener starts the loader again.
        activity.getSupportLoaderManager().destroyLoader(0);
        // Feeds the setup listener a billing-unavailable result by hand; the camera loader must
        // start regardless.
        new SpeedActivitySetupListener(activity, new SpeedActivityInventoryListener(activity))
                .onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "unavailable"));
        assertNotNull(activity.getSupportLoaderManager().getLoader(0));
    }
}
