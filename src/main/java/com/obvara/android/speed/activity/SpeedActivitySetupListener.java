package com.obvara.android.speed.activity;

import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.util.IabHelper;
import com.obvara.android.speed.util.IabResult;

import java.util.ArrayList;

/**
 * @description Listens to IAP setup
 */
class SpeedActivitySetupListener implements IabHelper.OnIabSetupFinishedListener {

    final SpeedActivity activity;
    final IabHelper.QueryInventoryFinishedListener listener;

    SpeedActivitySetupListener(SpeedActivity activity,
                               IabHelper.QueryInventoryFinishedListener listener) {

        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        activity.log.d("onIabSetupFinished() suceess - " + result.isSuccess() + " result " + result);
        if (activity.iabHelper != null) {
            // If not success, then we have a problem, and have no billing
            if (result.isSuccess()) {
                activity.isIabHelperSetup = true;
            }

            // On failed setup the loader still starts, using the fallback unsubscribed state.
            if (result.isFailure() || !result.isSuccess()) {
                activity.log.d("iaHelper setupFailed() starting loader");
                activity.getSupportLoaderManager().initLoader(0, null, activity);
                return;
            }

            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
            if (result.isSuccess()) {
                if (result.isSuccess()) {
                    // Query purchases unless mirror mode is already known to be bought
                    if (((SpeedApplication) activity.getApplication()).isMirrorModeBought() == null ||
                            !((SpeedApplication) activity.getApplication()).isMirrorModeBought()) {
                        // Start query for the mirror mode
                        final ArrayList<String> skusList = new ArrayList<String>();
                        skusList.add("");
                        skusList.add("");

                        // The query result arrives in the given listener, which in turn starts the
                        // camera loader.
                        activity.iabHelper.queryInventoryAsync(true, skusList, listener);
                    }
                }
            }

        }
    }

}
