/*
 * Static helpers that turn app events into Google Analytics hits through EasyTracker. start and
 * stop bracket an activity's tracking session, and the event methods in between each check their
 * inputs for null, then build a category, action, label and value and pass them to sendEvent,
 * which is the one place event hits are sent. The camera and ad events share one label and value
 * format, while the payment events carry only a success or cancelled label. onPurchaseCompleted
 * sends an item hit directly instead of an event.
 */
package com.obvara.android.speed.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import ee.fentalix.scrolls.Log;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Utility class for creating Google Analytics events
 */
public class AnalyticsUtil {

    /**
     * One shared logger for all the static methods; every event is logged before it is sent.
     */
    private static Log log = Log.getInstance(AnalyticsUtil.class);

    private static final String EVENT_CATEGORY_DEFAULT = "DEFAULT";
    private static final String EVENT_ACTION_CAMERA_ALERT = "CAMERA_ALERT";

    private static final String EVENT_CATEGORY_AD = "AD";
    private static final String EVENT_REACHED_AD_CAM = "ReachedAdCam";
    private static final String EVENT_AD_CAM_TURN = "AdCamTurn";
    private static final String EVENT_USER_AT_PLACE = "UserAtPlace";

    private static final String EVENT_CATEGORY_PAYMENT = "PAYMENT";
    private static final String EVENT_ACTION_IN_APP_PURCHASE = "IN_APP_PURCHASE";
    private static final String EVENT_ACTION_SUBSCRIPTION = "SUBSCRIPTION";
    private static final String LABEL_PAYMENT_SUCCESS = "SUCCESS";
    private static final String LABEL_PAYMENT_CANCELLED = "CANCELLED";

    /**
     * Pair with stop from the same activity so EasyTracker sees both ends of the session; a null
     * activity is silently ignored.
     */
    public static void start(Activity activity) {
        if (activity != null) {
            log.d("AnalyticsUtil activityStart called");
            EasyTracker.getInstance(activity).activityStart(activity);
        }
    }

    public static void stop(Activity activity) {
        if (activity != null) {
            log.d("AnalyticsUtil activityStop called");
            EasyTracker.getInstance(activity).activityStop(activity);
        }
    }

    /**
     * Locale.US keeps '.' as the decimal separator on any device, and up to 50 fraction digits
     * stops the default three-digit rounding of coordinates. For a camera at longitude 24.7536 and
     * latitude 59.437 the label is "24.7536_59.437". The value is the user's speed in km/h: 13.9
     * m/s times 3.6 is 50.04, which rounds to 50. No event is sent if any argument is null.
     */
    public static void onCameraDetected(Context context, Location userLocation, Location cameraLocation) {
        if (context != null && userLocation != null && cameraLocation != null) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(50);
            sendEvent(EasyTracker.getInstance(context),
                    EVENT_CATEGORY_DEFAULT,
                    EVENT_ACTION_CAMERA_ALERT,
                    nf.format(cameraLocation.getLongitude()) + "_" + nf.format(cameraLocation.getLatitude()),
                    (long) Math.round(userLocation.getSpeed() * 3.6f));
        }
    }

    /**
     * Same label and speed value as onCameraDetected, but filed under the AD category so ad camera
     * hits are counted apart from ordinary alerts.
     */
    public static void onReachedAdCam(Context context, Location userLocation, Location cameraLocation) {
        if (context != null && userLocation != null && cameraLocation != null) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(50);
            sendEvent(EasyTracker.getInstance(context),
                    EVENT_CATEGORY_AD,
                    EVENT_REACHED_AD_CAM,
                    nf.format(cameraLocation.getLongitude()) + "_" + nf.format(cameraLocation.getLatitude()),
                    (long) Math.round(userLocation.getSpeed() * 3.6f));
        }
    }

    /**
     * Same format as onReachedAdCam; only the action differs.
     */
    public static void onAdCamTurn(Context context, Location userLocation, Location cameraLocation) {
        if (context != null && userLocation != null && cameraLocation != null) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(50);
            sendEvent(EasyTracker.getInstance(context),
                    EVENT_CATEGORY_AD,
                    EVENT_AD_CAM_TURN,
                    nf.format(cameraLocation.getLongitude()) + "_" + nf.format(cameraLocation.getLatitude()),
                    (long) Math.round(userLocation.getSpeed() * 3.6f));
        }
    }

    /**
     * Same format as the other AD events; the second location is still used for the label.
     */
    public static void onUserAtPlace(Context context, Location userLocation, Location cameraLocation) {
        if (context != null && userLocation != null && cameraLocation != null) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(50);
            sendEvent(EasyTracker.getInstance(context),
                    EVENT_CATEGORY_AD,
                    EVENT_USER_AT_PLACE,
                    nf.format(cameraLocation.getLongitude()) + "_" + nf.format(cameraLocation.getLatitude()),
                    (long) Math.round(userLocation.getSpeed() * 3.6f));
        }
    }

    /**
     * The value is null, so the hit carries only the success or cancelled label.
     */
    public static void onInAppPurchaseInit(Context context, boolean isSuccess) {
        if (context != null) {
            sendEvent(EasyTracker.getInstance(context),
                    EVENT_CATEGORY_PAYMENT,
                    EVENT_ACTION_IN_APP_PURCHASE,
                    isSuccess ? LABEL_PAYMENT_SUCCESS : LABEL_PAYMENT_CANCELLED,
                    null);
        }
    }

    /**
     * Same shape as onInAppPurchaseInit, but under the subscription action.
     */
    public static void onSubscriptionInit(Context context, boolean isSuccess) {
        if (context != null) {
            sendEvent(EasyTracker.getInstance(context),
                    EVENT_CATEGORY_PAYMENT,
                    EVENT_ACTION_SUBSCRIPTION,
                    isSuccess ? LABEL_PAYMENT_SUCCESS : LABEL_PAYMENT_CANCELLED,
                    null);
        }
    }

    /**
     * value is a boxed Long so the payment events can pass null and send no value.
     */
    private static void sendEvent(EasyTracker tracker, String category, String action, String label, Long value) {
        log.d("AnalyticsUtil sendEvent called for category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
        tracker.send(MapBuilder.createEvent(category, action, label, value)
                .build()
        );
    }

    /**
     * Sends one item line for the given transaction, with quantity fixed at 1, currency EUR and no
     * item category. Unlike the event methods, it also skips sending when the tracker is null.
     */
    public static void onPurchaseCompleted(Context context, String transactionId, double price, String productName, String SKU) {
        if (context != null) {
            EasyTracker easyTracker = EasyTracker.getInstance(context);
            if (easyTracker != null) {
                easyTracker.send(MapBuilder
                                .createItem(transactionId, productName, SKU, null, price, 1l, "EUR")
                                .build()
                );
            }
        }
    }

}
