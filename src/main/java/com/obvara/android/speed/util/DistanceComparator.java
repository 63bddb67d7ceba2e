/*
 * Orders locations nearest first by their distance from a copy of the reference location taken at
 * construction. Without a reference, from either constructor, every compare throws
 * NullPointerException.
 */
package com.obvara.android.speed.util;

import android.location.Location;

import java.util.Comparator;

/**
 * A comparator to compare locations by their distance to the reference location.
 */
public class DistanceComparator implements Comparator<Location> {

  private Location refLoc;

  public DistanceComparator() {}

  public DistanceComparator(Location whereIAmNow) {
    if (null != whereIAmNow) {
      refLoc = new Location(whereIAmNow);
    }
  }

  public int compare(Location lhs, Location rhs) {
    if (null == refLoc) {
      throw new NullPointerException("Reference location not set");
    }
    return Float.compare(refLoc.distanceTo(lhs), refLoc.distanceTo(rhs));
  }
}
