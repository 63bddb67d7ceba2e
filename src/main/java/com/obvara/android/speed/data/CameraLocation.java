package com.obvara.android.speed.data;

import android.location.Location;
import android.location.LocationManager;

/**
 * A speed camera: its place, and with the bearing and speed fields its facing and limit (km/h).
 */
public class CameraLocation extends Location {

    private String id;
    private String name;
    private String from;
    private String to;

    public CameraLocation(String id, String name, String from, String to) {
        // Location requires a provider name. Bearing and speed stay unset until they are given
        // through Location's setters.
        super(LocationManager.GPS_PROVIDER);
        this.id = id;
        this.name = name;
        this.from = from;
        this.to = to;
    }

    public String getName() {
        return name;
    }
}
