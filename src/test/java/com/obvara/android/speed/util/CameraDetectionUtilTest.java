/*
 * Tests CameraDetectionUtil's bearing, passing and distance helpers and its two entry points,
 * lookForApproachingCamera and startAdFlow, on a straight east-bound road. Positions are metres
 * east of 24.75, turned into longitudes by lon(). Each check replaces the static list in
 * CameraLocations with the given cameras and ads, so no check depends on an earlier one. It runs
 * with 1000 as the distance argument and compares the label of the last callback fired; the cases
 * show 500 m is in range and 1500 m is not.
 */
package com.obvara.android.speed.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.obvara.android.speed.data.AdLocation;
import com.obvara.android.speed.data.CameraLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules that camera alerts and the ad flow rest on. */
@RunWith(RobolectricTestRunner.class)
public class CameraDetectionUtilTest {

    /**
     * Every point shares this latitude, so all distances are purely east-west.
     */
    private static final double LAT = 59.43;

    /** Records which callback fired. */
    private static class Calls implements CameraDetectionUtil.CameraDetectionCallback, CameraDetectionUtil.AdModeCallback {
        /**
         * Only the final callback's label is kept. The camera label carries the over-limit flag
         * and the missing-speed label carries its flag, so one string check covers both.
         */
        String last;
        int distance;

        public void onCarSpeedMissingOrZero(Location l, boolean missing) { last = "missingOrZero " + missing; }
        public void onCarNotInAlertRange(Location l, float speed) { last = "notInRange"; }
        public void onCarInCoffeeAlertRange(int d, Location car, Location ad, boolean over, float speed) { last = "coffee"; distance = d; }
        public void onCarInAlertRange(int d, Location car, Location camera, boolean over, float speed) { last = "camera " + over; distance = d; }
        public void onCarSpeedDetermined(Location l, float speed) { last = "speed"; }
        public void onResumeNormalFlow(Location l, float speed) { last = "resume"; }
        public void onCarSlowedDownToTurn(int d, Location car, Location ad, float speed) { last = "turn"; }
        public void onCarNearCaffe(int d, Location car, Location ad, float speed) { last = "nearShop"; }
        public void onCarKeepShowingFullAd(int d, Location car, Location ad, float speed) { last = "keepFullAd"; }
    }

    /**
     * One degree of longitude is 111320 m times cos(latitude), about 56620 m at 59.43°. So
     * lon(500) is about 24.7588.
     */
    private static double lon(double metresEastOf2475) {
        return 24.75 + metresEastOf2475 / (111320 * Math.cos(Math.toRadians(LAT)));
    }

    /**
     * The car always heads east (bearing 90) and km/h is turned into m/s, so 50 km/h gives about
     * 13.89 m/s. A null speed leaves the Location without one, which reaches the missing-speed
     * branch.
     */
    private static Location car(double lon, Float kmh) {
        Location car = new Location(LocationManager.GPS_PROVIDER);
        car.setLatitude(LAT);
        car.setLongitude(lon);
        car.setBearing(90);
        if (kmh != null) {
            car.setSpeed(kmh / 3.6f);
        }
        return car;
    }

    /**
     * The speed limit is held in the Location's speed field, and the bearing is what
     * areCarAndCameraFacing compares with the car's.
     */
    private static CameraLocation camera(double lon, int bearing, int limit) {
        CameraLocation camera = new CameraLocation("c", "camera", "from", "to");
        camera.setLatitude(LAT);
        camera.setLongitude(lon);
        camera.setBearing(bearing);
        camera.setSpeed(limit);
        return camera;
    }

    /** An ad at 24.75 facing east, its shop 300 m further east. */
    private static AdLocation ad(String id, double lon) {
        // The shop offset is a longitude difference equal to 300 m at this latitude, added to
        // whatever longitude the ad has.
        AdLocation ad = new AdLocation(id, "ad", lon + (lon(300) - 24.75), LAT, "d", "road", "offer", "cd", "code", "logo");
        ad.setLatitude(LAT);
        ad.setLongitude(lon);
        ad.setBearing(90);
        return ad;
    }

    /**
     * An empty list of points gives the plain "speed" result.
     */
    private static String look(Location car, Location... cameras) {
        CameraLocations.setCameraLocations(new ArrayList<Location>(Arrays.asList(cameras)));
        Calls calls = new Calls();
        CameraDetectionUtil.lookForApproachingCamera(car, 1000, calls);
        return calls.last;
    }

    /**
     * lastAd is the ad being followed, and fullAdShown tells the flow whether the full ad is
     * already up.
     */
    private static String adFlow(Location car, AdLocation lastAd, boolean fullAdShown, Location... cameras) {
        CameraLocations.setCameraLocations(new ArrayList<Location>(Arrays.asList(cameras)));
        Calls calls = new Calls();
        CameraDetectionUtil.startAdFlow(car, 1000, lastAd, fullAdShown, calls);
        return calls.last;
    }

    @Test
    public void facingMeansBearingsLessThan60DegreesApartTheShortWayRound() {
        // 350 and 10 are 20° apart across north; 149 is 59° from 90 and 150 is 60°, so 60 is
        // already too far; -1 is rejected.
        assertTrue(CameraDetectionUtil.areCarAndCameraFacing(350, 10));
        assertTrue(CameraDetectionUtil.areCarAndCameraFacing(90, 149));
        assertFalse(CameraDetectionUtil.areCarAndCameraFacing(90, 150));
        assertFalse(CameraDetectionUtil.areCarAndCameraFacing(90, 270));
        assertFalse(CameraDetectionUtil.areCarAndCameraFacing(-1, 10));
    }

    @Test
    public void aCameraBehindTheCarIsPassed() {
        // A car 500 m west of the camera, heading east, has not passed it; 500 m east of it, it
        // has.
        assertFalse(CameraDetectionUtil.hasCarAlreadyPassedThisCamera(car(lon(-500), 50f), camera(24.75, 90, 50)));
        assertTrue(CameraDetectionUtil.hasCarAlreadyPassedThisCamera(car(lon(500), 50f), camera(24.75, 90, 50)));
    }

    @Test
    public void distanceIsShortenedByOneSecondOfTravelButNotBelowZero() {
        // 25 m/s taken off 500 m gives 475 m; at zero speed the distance is unchanged; 25 taken
        // off 10 is clamped to 0.
        assertEquals(475f, CameraDetectionUtil.applyDistanceAdjustment(25, 500), 0f);
        assertEquals(500f, CameraDetectionUtil.applyDistanceAdjustment(0, 500), 0f);
        assertEquals(0f, CameraDetectionUtil.applyDistanceAdjustment(25, 10), 0f);
    }

    @Test
    public void theNearestFacingCameraNotYetPassedDecides() {
        // 50 km/h at a 50 limit is not over while 51 is, so over means strictly above. A car 1500
        // m away is out of range.
        assertEquals("missingOrZero true", look(car(lon(-500), null), camera(24.75, 90, 50)));
        assertEquals("missingOrZero false", look(car(lon(-500), 0f), camera(24.75, 90, 50)));
        assertEquals("speed", look(car(lon(-500), 50f)));
        assertEquals("camera false", look(car(lon(-500), 50f), camera(24.75, 90, 50)));
        assertEquals("camera true", look(car(lon(-500), 51f), camera(24.75, 90, 50)));
        assertEquals("notInRange", look(car(lon(-1500), 50f), camera(24.75, 90, 50)));
        // the one behind and the one facing the other way are skipped
        assertEquals("camera false", look(car(lon(-500), 50f), camera(lon(-600), 90, 50), camera(lon(-400), 270, 50), camera(24.75, 90, 50)));
        // With the only camera 500 m behind, nothing is in range.
        assertEquals("notInRange", look(car(lon(500), 50f), camera(24.75, 90, 50)));
        // An ad in the list triggers the coffee callback rather than a camera alert.
        assertEquals("coffee", look(car(lon(-500), 50f), ad("a", 24.75)));
    }

    @Test
    public void adFlowFollowsSpeedAndDistanceToTheShop() {
        AdLocation ad = ad("a", 24.75);
        // 500 m before the ad gives coffee. Just past it, 95 km/h resumes normal flow while 60 and
        // 20 count as turning. At 220 m, which is 80 m short of the shop, the car is near it; at
        // 1400 m normal flow resumes.
        assertEquals("coffee", adFlow(car(lon(-500), 60f), ad, false, ad));
        // past the ad point: too fast, slowed down, near the shop, far from it
        assertEquals("resume", adFlow(car(lon(50), 95f), ad, false, ad));
        assertEquals("turn", adFlow(car(lon(50), 60f), ad, false, ad));
        assertEquals("turn", adFlow(car(lon(50), 20f), ad, false, ad));
        assertEquals("nearShop", adFlow(car(lon(220), 20f), ad, false, ad));
        assertEquals("resume", adFlow(car(lon(1400), 20f), ad, false, ad));
        // the full ad stays within 200 m of the shop
        assertEquals("keepFullAd", adFlow(car(lon(400), 20f), ad, true, ad));
        assertEquals("resume", adFlow(car(lon(550), 20f), ad, true, ad));
        // a nearer camera in range, or another ad in range, takes over
        assertEquals("camera true", adFlow(car(lon(50), 60f), ad, false, ad, camera(lon(80), 90, 50)));
        assertEquals("resume", adFlow(car(lon(50), 60f), ad, false, ad, ad("b", lon(80))));
        assertEquals("missingOrZero true", adFlow(car(lon(50), null), ad, false, ad));
    }
}
