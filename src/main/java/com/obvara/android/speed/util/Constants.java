/*
 * Shared values used across the app: minimum versions, preference keys, the camera data file name,
 * and the distances in metres and speeds in km/h that grade the ad flow.
 */
package com.obvara.android.speed.util;

public class Constants {

  public static final int MINIMUM_FORMAT_VERSION = 2;
  public static final int MINIMUM_DATA_VERSION = 11;

  public static final int DEFAULT_ALERT_RANGE = 1000;

  public static final String PREFS_KEY_ALERT_RANGE = "alertRange";
  public static final String PREFS_KEY_AUDIO_ALERT = "audioAlert";
  public static final String PREFS_KEY_LAST_UPDATE = "lastCmaeraUpdate";

  public static final String SHARED_PREFS = "AlertRanges";
  public static final int SENSOR_COUNT = 60;

  public static final int GPS_INACTIVE_TIME = 1;

  public static final int FULL_AD_CLOSING_TIME = 5000;
  /**
   * Like the values below, this is in metres or km/h. The ad flow in CameraDetectionUtil reads
   * them.
   */
  public static final int FULL_AD_CLOSING_DISTANCE = 200;
  public static final int CLOSE_TO_SHOP_MAX_DISTANCE = 1000;
  public static final int CLOSE_TO_SHOP_MIN_DISTANCE = 100;
  public static final int CLOSE_TO_SHOP_SPEED = 30;
  /**
   * Compared against the car's speed in km/h by both detection methods. At or below it, the ad
   * flow grades the car's approach to the shop; above it, ad mode ends.
   */
  public static final int TURN_DETECTION_SPEED = 90;

    public static final boolean BILLING_ENABLED = false;
    public static final int MIRROR_MODE_TRIAL_COUNT = -1;
    public static final String MIRROR_MODE_PRODUCT = "";
    public static final String PUBLIC_KEY = "";
    public static final String UPDATE_SUBSCRIPTION = "";

    public static final String CAMERA_DATA_FILE = "cameras.json";
    public static final String CAMERA_UPDATE_URL = "https://data.example:8888/camerasads.json";


}
