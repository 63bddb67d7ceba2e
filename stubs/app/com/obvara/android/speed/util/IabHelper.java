package com.obvara.android.speed.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play in-app billing, which can't be had here. Setup succeeds, nothing is
 * owned and every purchase flow answers unpaid. Only a test's own call to setOwned marks an
 * item owned; setAvailable(false) lets a test stand for a device without billing.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean available = true;

    private static final Set<String> owned = new HashSet<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: marks sku owned, or not.
     */
    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    /**
     * For tests only: whether setup finds billing on the device.
     */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(available
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        // Answers at once on this thread and ignores the SKU arguments and setAvailable. The real
        // helper queries on a background thread.
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(new HashSet<String>(owned)));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener);
    }

    /**
     * The flows above answer at once, so no activity result belongs to them.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
