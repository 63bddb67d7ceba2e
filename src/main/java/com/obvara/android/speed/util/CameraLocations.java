/*
 * Holds the list of camera and ad locations and two version strings in static fields for the whole
 * process. Getters return the very object the setter stored, so a caller that sorts the list, as
 * CameraDetectionUtil does, reorders it for every reader.
 */
package com.obvara.android.speed.util;

import android.location.Location;

import java.util.List;

public class CameraLocations {

  private static List<Location> cameraLocations;
  private static String formatVersion;
  private static String dataVersion;



  public static List<Location> getCameraLocations () {
    return cameraLocations;
  }

  public static void setCameraLocations (List<Location> cameraLocations) {
    CameraLocations.cameraLocations = cameraLocations;
  }

  public static String getFormatVersion() {
    return formatVersion;
  }

  public static void setFormatVersion(String formatVersion) {
    CameraLocations.formatVersion = formatVersion;
  }

  public static String getDataVersion() {
    return dataVersion;
  }

  public static void setDataVersion(String dataVersion) {
    CameraLocations.dataVersion = dataVersion;
  }

}
