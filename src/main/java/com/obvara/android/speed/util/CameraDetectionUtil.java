/*
 * Decides, on each location fix, which alert the car should get from the shared list of camera and
 * ad locations held by CameraLocations. Both entry points first stop on null input or on a missing
 * or zero speed. They then sort that shared list in place by distance from the car and walk it
 * nearest first, skipping entries whose bearing is not within 60 degrees of the car's.
 * lookForApproachingCamera reports on the nearest camera or ad the car has not yet passed.
 * startAdFlow, run while an ad is active, lets a speed camera or a new ad take over, and otherwise
 * grades speed and distance to the ad's shop. Every distance is shortened by one second of travel
 * before a range check, and each run ends in at most one callback.
 */
package com.obvara.android.speed.util;

import android.location.Location;

import com.obvara.android.speed.data.AdLocation;
import com.obvara.android.speed.data.CameraLocation;

import ee.fentalix.scrolls.Log;

import java.util.Collections;
import java.util.List;

/** Utility methods related to camera detection */
public class CameraDetectionUtil {

  private static final Log log = Log.getInstance(CameraDetectionUtil.class);

  /** Loops through all cameras and fires the appropriate callback according the situation */
  public static void lookForApproachingCamera(final Location currentLocation,
                                              final int alertRange,
                                              final CameraDetectionCallback callback) {
    // Only the nearest entry that faces the car's heading and lies ahead is acted on. Passed
    // entries only set flags, and when nothing ahead qualifies, the checks after the loop pick the
    // fallback callback.
    log.d("lookForApproachingCamera method called");

    if (currentLocation == null) {
      log.w("lookForApproachingCamera: location == null, aborting ..");
      return;
    }

    if (callback == null) {
      log.w("lookForApproachingCamera: callback == null, aborting ..");
      return;
    }

    // A fix without speed, or one standing still, ends the run with onCarSpeedMissingOrZero. The
    // flag passed is true only when the speed value is absent, so a real 0 m/s gives false.
    if (!currentLocation.hasSpeed() || (currentLocation.getSpeed() == 0.0f)) {
      if (currentLocation.hasSpeed())
        log.d("lookForApproachingCamera: Speed value is 0 km/h");
      else
        log.d("lookForApproachingCamera: Got no speed value, location.hasSpeed() == false");
      callback.onCarSpeedMissingOrZero(currentLocation, !currentLocation.hasSpeed());
      return;
    }

    // The list is the one shared through CameraLocations. When it is null or empty, the car's
    // speed is still reported through onCarSpeedDetermined.
    final List<Location> cameras = CameraLocations.getCameraLocations();
    if (cameras == null || cameras.size() == 0) {
      log.w("lookForApproachingCamera: No cameras have been loaded yet or camera count is 0, aborting ..");
      callback.onCarSpeedDetermined(currentLocation, currentLocation.getSpeed());
      return;
    }

    // Sorting reorders the shared list in place, nearest first. The loop relies on this order so
    // that the first qualifying entry is the closest one.
    final DistanceComparator distanceComparator = new DistanceComparator(currentLocation);
    Collections.sort(cameras, distanceComparator);

    // passedCamera ends up as the last passed facing entry seen before the loop stops. Given the
    // sort, that is the farthest such entry nearer than the active one, or the farthest passed
    // facing entry overall when none is active.
    boolean anyActiveCameraFound = false;
    boolean passedCameraFound = false;
    Location passedCamera = null;

    for (final Location camera : cameras) {

            /* Check the bearings first of the camera and the car.
             * If the camera is not on the same street, we won't care about it.
             */

      if (!areCarAndCameraFacing(
          (int) currentLocation.getBearing(),
          (int) camera.getBearing()
      ))
        continue;

            /*
             * Looks like the camera and the car are on the same side of the street.
             * Calculate if the car has already passed this camera. If so, we can't care about it anymore.
             */

      if (hasCarAlreadyPassedThisCamera(currentLocation, camera)) {
        passedCameraFound = true;
        passedCamera = camera;
        continue;
      }

      anyActiveCameraFound = true;
            /*
             * The car and the camera are on the same side of the street.
             * The car has not yet passed the camera. We have to take action.
             * We have to measure the distance to the camera and decide the suitable
             * action +callback from this.
             */

      log.d("lookForApproachingCamera: Moving towards this camera.");

      // origDistance is kept only for the log; the range check uses the adjusted value. For
      // example, 400 m at 25 m/s becomes 375 m, so alerts fire about one second of travel earlier
      // than the raw distance would give.
      float origDistance = currentLocation.distanceTo(camera);
      int distanceToCamera = Math.round(applyDistanceAdjustment(
          currentLocation.getSpeed(),
          currentLocation.distanceTo(camera)
      ));

      log.d("lookForApproachingCamera: Distance to camera " + origDistance + "m. After adjustment:  " + distanceToCamera + "m");

      boolean overSpeedLimit;

      // The camera's speed field is read as its limit in km/h. The car's m/s speed is scaled by
      // 3.6 and rounded before the strict comparison, so 25 m/s gives 90 km/h and is not over a
      // limit of 90, while 25.2 m/s gives 90.72, rounds to 91, and is over.
      if (camera instanceof CameraLocation) {
        if (distanceToCamera <= alertRange) {

          log.d("lookForApproachingCamera: We are in the alertRange (" + alertRange + " m)");

          final float mySpeedInKmh = currentLocation.getSpeed() * 3.6f;
          if (Math.round(mySpeedInKmh) > camera.getSpeed()) {
            overSpeedLimit = true;
            log.d("lookForApproachingCamera: We are over speed limit (" + Math.round(mySpeedInKmh) + "km/h vs " + camera.getSpeed() + "km/h) !");
          } else {
            overSpeedLimit = false;
            log.d("lookForApproachingCamera: We are under speed limit (" + Math.round(mySpeedInKmh) + "km/h vs " + camera.getSpeed() + "km/h) !");
          }
          callback.onCarInAlertRange(distanceToCamera, currentLocation, camera, overSpeedLimit, currentLocation.getSpeed());
        } else {
          log.d("lookForApproachingCamera: We are not in the alertRange (" + alertRange + " m) yet");
          callback.onCarNotInAlertRange(currentLocation, currentLocation.getSpeed());
        }
      } else if (camera instanceof AdLocation) {
        if (distanceToCamera <= alertRange) {
          log.d("lookForApproachingCamera: We are in the Coffee alertRange (" + alertRange + " m)");

          final float mySpeedInKmh = currentLocation.getSpeed() * 3.6f;
          if (Math.round(mySpeedInKmh) > camera.getSpeed()) {
            overSpeedLimit = true;
            log.d("lookForApproachingCamera: We are over speed limit (" + Math.round(mySpeedInKmh) + "km/h vs " + camera.getSpeed() + "km/h) !");
          } else {
            overSpeedLimit = false;
            log.d("lookForApproachingCamera: We are under speed limit (" + Math.round(mySpeedInKmh) + "km/h vs " + camera.getSpeed() + "km/h) !");
          }
          callback.onCarInCoffeeAlertRange(distanceToCamera, currentLocation, camera, overSpeedLimit, currentLocation.getSpeed());
        } else {
          log.d("lookForApproachingCamera: We are not in the alertRange (" + alertRange + " m) yet");
          callback.onCarNotInAlertRange(currentLocation, currentLocation.getSpeed());
        }
      }

      // The loop stops at the first entry that faces the car and has not been passed. If that
      // entry is neither a CameraLocation nor an AdLocation, it still ends the loop and marks an
      // active entry found, so no callback follows.
      break;
    }


    // A passed ad at a rounded speed under TURN_DETECTION_SPEED only has its distance to the shop
    // computed and logged; no callback follows from it.
    if (passedCameraFound && passedCamera instanceof AdLocation) {
      final float mySpeedInKmh = currentLocation.getSpeed() * 3.6f;
      if (Math.round(mySpeedInKmh) < Constants.TURN_DETECTION_SPEED) {
        float distanceToCaffe = ((AdLocation) passedCamera).distenceToCaffe(currentLocation);
        log.d("lookForApproachingCamera: Just passed the ad for (" + ((AdLocation) passedCamera).getName() + " ) distance to Caffe is " + distanceToCaffe);
      }
    }

    // With only passed entries, onCarNotInAlertRange is sent. When every entry was skipped for
    // bearing, neither flag is set and onCarSpeedDetermined is sent instead.
    if (!anyActiveCameraFound && passedCameraFound) {
      callback.onCarNotInAlertRange(currentLocation, currentLocation.getSpeed());
      log.d("lookForApproachingCamera: Only found passed cameras, no active ones");
    }

    if (!anyActiveCameraFound && !passedCameraFound) {
      callback.onCarSpeedDetermined(currentLocation, currentLocation.getSpeed());
    }
  }


  /** Loops through all cameras and fires the appropriate callback according the situation */
  public static void startAdFlow(final Location currentLocation,
                                 final int defaultAlertRange,
                                 final AdLocation lastAdLocation,
                                 boolean showingFullAd,
                                 final AdModeCallback callback) {
    // Runs while the ad lastAdLocation is shown and decides whether to keep, change or end ad
    // mode. A null current location or a null ad ends the run with no callback.
    log.d("startAdFlow: method called");

    if (currentLocation == null || lastAdLocation == null) {
      log.w("startAdFlow: location == null, aborting ..");
      return;
    }

    if (callback == null) {
      log.w("startAdFlow: callback == null, aborting ..");
      return;
    }

    if (!currentLocation.hasSpeed() || (currentLocation.getSpeed() == 0.0f)) {
      if (currentLocation.hasSpeed())
        log.d("startAdFlow: Speed value is 0 km/h");
      else
        log.d("startAdFlow: Got no speed value, location.hasSpeed() == false");
      callback.onCarSpeedMissingOrZero(currentLocation, !currentLocation.hasSpeed());
      return;
    }

    // As in lookForApproachingCamera, an empty list reports only the speed, and a loaded list is
    // re-sorted in place nearest first.
    final List<Location> cameras = CameraLocations.getCameraLocations();
    if (cameras == null || cameras.size() == 0) {
      log.w("startAdFlow: No cameras have been loaded yet or camera count is 0, aborting ..");
      callback.onCarSpeedDetermined(currentLocation, currentLocation.getSpeed());
      return;
    }

    final DistanceComparator distanceComparator = new DistanceComparator(currentLocation);
    Collections.sort(cameras, distanceComparator);


    // Only the first entry that faces the car is judged, except that passed speed cameras are
    // skipped to reach the next entry.
    for (final Location camera : cameras) {

      if (!areCarAndCameraFacing((int) currentLocation.getBearing(), (int) camera.getBearing()))
        continue;


      // A speed camera in range overrides ad mode through onCarInAlertRange. A camera out of range
      // ends the search, since every later entry is farther away.
      if (camera instanceof CameraLocation) {
        if (hasCarAlreadyPassedThisCamera(currentLocation, camera)) continue;

        float origDistance = currentLocation.distanceTo(camera);
        int distanceToCamera = Math.round(applyDistanceAdjustment(
            currentLocation.getSpeed(),
            currentLocation.distanceTo(camera)
        ));

        log.d("startAdFlow: Found a speed camera at distance: " + origDistance + "m. After adjustment:  " + distanceToCamera + "m");

        if (distanceToCamera <= defaultAlertRange) {
          log.d("startAdFlow: We are in the alertRange (" + defaultAlertRange + " m) of a speed camera");

          boolean overSpeedLimit;
          final float mySpeedInKmh = currentLocation.getSpeed() * 3.6f;
          if (Math.round(mySpeedInKmh) > camera.getSpeed()) {
            overSpeedLimit = true;
            log.d("startAdFlow: We are over speed limit (" + Math.round(mySpeedInKmh) + "km/h vs " + camera.getSpeed() + "km/h) !");
          } else {
            overSpeedLimit = false;
            log.d("startAdFlow: We are under speed limit (" + Math.round(mySpeedInKmh) + "km/h vs " + camera.getSpeed() + "km/h) !");
          }

          log.d("startAdFlow: Active speed camera found changing priority, exit ad mode");
          callback.onCarInAlertRange(distanceToCamera, currentLocation, camera, overSpeedLimit, currentLocation.getSpeed());
          return;
        } else {
          break;
        }
      } else {
        // A different ad that is within range and not passed hands control back with
        // onResumeNormalFlow. The same ad, a passed or distant ad, or any other non-camera entry
        // stops the search and falls through to the checks on lastAdLocation.
        if (camera instanceof AdLocation && !((AdLocation) camera).getId().equals(lastAdLocation.getId())) {
          float distanceToAdOrig = currentLocation.distanceTo(camera);
          int distanceToAd =  Math.round(applyDistanceAdjustment(
                  currentLocation.getSpeed(),
                  currentLocation.distanceTo(camera)
          ));

          log.d("startAdFlow: Distance to new ad " + distanceToAdOrig + "m. After adjustment:  " + distanceToAd + "m");

          if (distanceToAd <= defaultAlertRange && !hasCarAlreadyPassedThisCamera(currentLocation, camera)) {
            log.d("startAdFlow: this is a different ad with id : " + ((AdLocation) camera).getId());
            callback.onResumeNormalFlow(currentLocation, currentLocation.getSpeed());
            return;
          }
        }
        break;
      }
    }

    // distanceToShop measures to the ad's place location rather than to the ad itself; both values
    // get the same one-second adjustment.
    int distanceToAd =  Math.round(applyDistanceAdjustment(
            currentLocation.getSpeed(),
            currentLocation.distanceTo(lastAdLocation)
    ));

    int distanceToShop =  Math.round(applyDistanceAdjustment(
            currentLocation.getSpeed(),
            currentLocation.distanceTo(lastAdLocation.getPlaceLocation())
    ));
    final float mySpeedInKmhOrig = currentLocation.getSpeed() * 3.6f;

    log.d("startAdFlow: Distance to ad " + distanceToAd + "m. Distance to shop " + distanceToShop + "m, Speed " + mySpeedInKmhOrig + " km/h");


    // overSpeedLimit stays false for the active ad. While that ad still faces the car, lies ahead
    // and is within range, ad mode continues through onCarInCoffeeAlertRange.
    boolean overSpeedLimit = false;
    if (areCarAndCameraFacing((int) currentLocation.getBearing(), (int) lastAdLocation.getBearing())) {
      if (distanceToAd <= defaultAlertRange && !hasCarAlreadyPassedThisCamera(currentLocation, lastAdLocation)) {
        log.d("startAdFlow: We are in the ad alertRange (" + defaultAlertRange + " m) with id " + lastAdLocation.getId());
        callback.onCarInCoffeeAlertRange(distanceToAd, currentLocation, lastAdLocation, overSpeedLimit, currentLocation.getSpeed());
        return;
      }
    }

    // Above TURN_DETECTION_SPEED (90 km/h, unrounded here) normal flow resumes. This test runs
    // before the full-ad check, so a fast car ends a shown full ad at any distance.
    float mySpeedInKmh = currentLocation.getSpeed() * 3.6f;
    if (mySpeedInKmh > Constants.TURN_DETECTION_SPEED) {
      log.d("startAdFlow: Car did not slowdown :" + mySpeedInKmh + " km/h or " + currentLocation.getSpeed() + " m/s");
      callback.onResumeNormalFlow(currentLocation, currentLocation.getSpeed());
      return;
    }

    mySpeedInKmh = currentLocation.getSpeed() * 3.6f;
    if (mySpeedInKmh <= Constants.TURN_DETECTION_SPEED) {
      log.d("startAdFlow: Car speed below 70");

      // A full ad already shown stays open until the adjusted distance to the shop exceeds
      // FULL_AD_CLOSING_DISTANCE (200 m). The grading below applies only when no full ad is shown.
      if (showingFullAd) {
        if (distanceToShop > Constants.FULL_AD_CLOSING_DISTANCE) {
          log.d("startAdFlow: Full ad already showing but the car has passed 200m radius from the shop ");
          callback.onResumeNormalFlow(currentLocation, currentLocation.getSpeed());
          return;
        }

        callback.onCarKeepShowingFullAd(distanceToAd, currentLocation, lastAdLocation, currentLocation.getSpeed());
        return;
      }

      // Grading by speed and shop distance, where the first match wins. Above 30 km/h within 1000
      // m gives onCarSlowedDownToTurn, for example 20 m/s (72 km/h) at 500 m. At or below 30 km/h
      // within 100 m gives onCarNearCaffe, for example 5 m/s (18 km/h) at 80 m. At or below 30
      // km/h between 100 and 1000 m gives onCarSlowedDownToTurn. Beyond 1000 m, normal flow
      // resumes.
      if (mySpeedInKmh > Constants.CLOSE_TO_SHOP_SPEED && distanceToShop <= Constants.CLOSE_TO_SHOP_MAX_DISTANCE) {
        log.d("startAdFlow: Car slowed down but is away from shop ");
        callback.onCarSlowedDownToTurn(distanceToAd, currentLocation, lastAdLocation, currentLocation.getSpeed());
        return;
      }

      if (mySpeedInKmh > Constants.CLOSE_TO_SHOP_SPEED && distanceToShop < Constants.CLOSE_TO_SHOP_MIN_DISTANCE) {
        log.d("startAdFlow: Car slowed down and is close to the shop but speed higher than 30 km/h ");
        callback.onCarSlowedDownToTurn(distanceToAd, currentLocation, lastAdLocation, currentLocation.getSpeed());
        return;
      }

      if (mySpeedInKmh <= Constants.CLOSE_TO_SHOP_SPEED && distanceToShop <= Constants.CLOSE_TO_SHOP_MIN_DISTANCE) {
        log.d("startAdFlow: Car slowed down and is near shop ");
        callback.onCarNearCaffe(distanceToAd, currentLocation, lastAdLocation, currentLocation.getSpeed());
        return;
      }

      if (mySpeedInKmh <= Constants.CLOSE_TO_SHOP_SPEED && distanceToShop > Constants.CLOSE_TO_SHOP_MIN_DISTANCE
          && distanceToShop <= Constants.CLOSE_TO_SHOP_MAX_DISTANCE) {
        log.d("startAdFlow: Car slowed down but is away from shop ");
        callback.onCarSlowedDownToTurn(distanceToAd, currentLocation, lastAdLocation, currentLocation.getSpeed());
        return;
      }

      if (distanceToShop > Constants.CLOSE_TO_SHOP_MAX_DISTANCE) {
        log.d("startAdFlow: Car has gone too far away from shop (> 1 km) ");
        callback.onResumeNormalFlow(currentLocation, currentLocation.getSpeed());
        return;
      }

    }


  }


  /**
   * Receives the outcome of lookForApproachingCamera. Speeds are in m/s, and distances are the
   * adjusted, rounded metres.
   */
  public interface CameraDetectionCallback {

    void onCarSpeedMissingOrZero(Location locationWithoutSpeed, boolean missingValue);

    void onCarNotInAlertRange(Location mockGoodLocation, float speed);

    void onCarInCoffeeAlertRange(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, boolean overSpeedLimit, float carSpeedInMetersPerSecond);

    void onCarInAlertRange(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, boolean overSpeedLimit, float carSpeedInMetersPerSecond);

    void onCarSpeedDetermined(Location currentLocation, float speed);
  }

  /**
   * Receives the outcome of startAdFlow. onCarInAlertRange signals that a speed camera in range
   * took priority over the ad. onResumeNormalFlow is sent when the car is too fast, is too far
   * from the shop, or meets a different ad.
   */
  public interface AdModeCallback {

    void onCarSpeedMissingOrZero(Location locationWithoutSpeed, boolean missingValue);

    void onResumeNormalFlow(Location mockGoodLocation, float speed);

    void onCarInCoffeeAlertRange(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, boolean overSpeedLimit, float carSpeedInMetersPerSecond);

    void onCarInAlertRange(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, boolean overSpeedLimit, float carSpeedInMetersPerSecond);

    void onCarSpeedDetermined(Location currentLocation, float speed);

    void onCarSlowedDownToTurn(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, float carSpeedInMetersPerSecond);

    void onCarNearCaffe(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, float carSpeedInMetersPerSecond);

    void onCarKeepShowingFullAd(int distanceToNearestCameraInMeters, Location affectedCar, Location nearestCamera, float carSpeedInMetersPerSecond);
  }


  /** This translates to: "Has the car already passed this camera?". */
  public static boolean hasCarAlreadyPassedThisCamera(Location carLocation, Location camera) {

    // bearingTo gives -180 to 180 degrees. Adding 360 to negative values puts it on the same 0 to
    // 360 scale as getBearing before the subtraction.
    float bearingToCamera = carLocation.bearingTo(camera);
    if (bearingToCamera < 0)
      bearingToCamera = 360 + bearingToCamera;

    float bearingDifference = Math.abs(bearingToCamera - carLocation.getBearing());

    log.d("hasCarAlreadyPassedThisCamera: Car bearing " + carLocation.getBearing() + ", camera bearing: " + camera.getBearing() + " bearing to camera: " + bearingToCamera + " bearing difference: " + bearingDifference);

    // A difference strictly between 90 and 270 degrees puts the camera behind the car. Heading 10
    // with the camera at 200 gives 190, so it counts as passed; heading 350 with the camera at 5
    // gives 345, so it counts as ahead.
    return bearingDifference > 90 && bearingDifference < 270;
  }


  /**
   * Takes the larger of the direct and wrapped gaps between the bearings and returns false when it
   * lies from 180 to 270 degrees. For example, 10 and 200 give max(190, 170) = 190, so the result
   * is false.
   */
  public static boolean cameraFacingToCarOld(float myBearing, float cameraBearing) {

    float bearingMin = Math.min(myBearing, cameraBearing);
    float bearingMax = Math.max(myBearing, cameraBearing);

    float difference = Math.max(bearingMax - bearingMin, (360 + bearingMin) - bearingMax);

    return !(difference >= 180 && difference <= 270);
  }

  //bearing1 - car
  //bearing2 - camera
  public static boolean areCarAndCameraFacing(final int bearing1, final int bearing2) {
    int delta = -1;
    boolean facingTehCamera = false;

    // Bearings outside 0 to 360 count as not facing, which makes the detection loops skip that
    // entry.
    if (bearing1 < 0 || bearing2 < 0 || bearing1 > 360 || bearing2 > 360) {
      log.e("areCarAndCameraFacing - got invalid bearing pair as bearing1: " + bearing1 + " & bearing2:" + bearing2);
      return false;
    }

    // delta becomes the smaller angle between the bearings, so 350 and 20 give 330, folded to 30,
    // and count as facing. Callers cast the float bearings to int, which drops any fraction.
    delta = Math.max(bearing1, bearing2) - Math.min(bearing1, bearing2);
    if (delta > 180) delta = 360 - delta;
    facingTehCamera = delta < 60;

    log.d("areCarAndCameraFacing: bearing1: " + "bearing 2: " + bearing2 + " delta: " + delta + " facing camera: " + facingTehCamera);

    return facingTehCamera;
  }


  /**
   * A fixed lag of one second between a GPS fix and the car's actual position.
   */
  public static long getGpsDataAgeDifferenceAdjustment() {
    long secondsWhichGpsLagsBehind = 1L;
    return secondsWhichGpsLagsBehind;
  }

  /**
   * The distance travelled during the lag is speed times seconds, so 25 m/s over 1 s gives 25 m.
   * Zero or negative input gives no adjustment.
   */
  public static float getDistanceAdjustment(float mySpeedInMetersPerSecond, long gpsDataAgeDifferenceAdjustment) {

    log.d("getDistanceAdjustement(" + mySpeedInMetersPerSecond + ", " + gpsDataAgeDifferenceAdjustment + ")");
    if (mySpeedInMetersPerSecond <= 0.0f || gpsDataAgeDifferenceAdjustment <= 0) {
      return 0.0f;
    }
    return (gpsDataAgeDifferenceAdjustment) * mySpeedInMetersPerSecond;
  }

  public static float applyDistanceAdjustment(float mySpeedInMetersPerSecond, float distanceToCamera) {

    log.d("applyDistanceAdjustment(" + mySpeedInMetersPerSecond + ", " + distanceToCamera + ")");
    float distanceToCameraAfterAdjustment = distanceToCamera - getDistanceAdjustment(mySpeedInMetersPerSecond, getGpsDataAgeDifferenceAdjustment());

    // The result is clamped at zero, so a camera 10 m away at 25 m/s reports 0 m rather than -15
    // m.
    distanceToCameraAfterAdjustment = distanceToCameraAfterAdjustment >= 0 ? distanceToCameraAfterAdjustment : 0.0f;

    return distanceToCameraAfterAdjustment;
  }
}
