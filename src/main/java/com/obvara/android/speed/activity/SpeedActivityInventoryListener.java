/*
 * Receives the result of the billing inventory query started by SpeedActivitySetupListener,
 * records on the application whether mirror mode is bought and whether the user is subscribed, and
 * then initialises the activity's camera loader.
 */
package com.obvara.android.speed.activity;

import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.util.IabHelper;
import com.obvara.android.speed.util.IabResult;
import com.obvara.android.speed.util.Inventory;

/**
 * @description Billing logic - if we get an inventory response, check if mirror mode was bought
 */
class SpeedActivityInventoryListener implements IabHelper.QueryInventoryFinishedListener {

    final SpeedActivity activity;

    SpeedActivityInventoryListener(SpeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        activity.log.d("onQueryInventoryFinished() result " + result);
        // A null helper means the activity already ran stopBillingService, so the result is
        // ignored and the loader is not touched.
        if (activity.iabHelper != null) {

            if (result.isSuccess()) {
                SpeedApplication app = ((SpeedApplication) activity.getApplication());
                // Obtained purchases
                if (inv.hasPurchase("")) {
                    app.setIsMirrorModeBought(true);
                    app.setIsSubscribed(false);
                } else {
                    app.setIsMirrorModeBought(false);
                }
                if (inv.hasPurchase("")) {
                    app.setIsMirrorModeBought(true);
                    app.setIsSubscribed(true);
                }
            }

            // Runs after both success and failure, so the camera loader is initialised once
            // billing has answered.
            activity.getSupportLoaderManager().initLoader(0, null, activity);
        }
    }
}
