/*
 * Stores an ad place as a Location that also carries an id, a name, a second Location for the
 * place's coordinates and several ad text fields. The object's own position either starts empty
 * with the GPS provider or is copied from a given Location. Distances are measured from the place
 * location, not from the object's own position. When parcelled, the base Location is written first
 * and the extra fields follow in a fixed order, which the Parcel constructor reads back in the
 * same order.
 */
package com.obvara.android.speed.data;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * extends Location and implements Parcelable
 */
public class AdLocation extends Location {

    private Location placeLocation;
    private String name;
    private String id;

    private String ad_description;
    private String ad_offer_road;
    private String ad_offer;
    private String ad_codename_description;
    private String ad_codename;
    private String ad_logo;

    public AdLocation(String id, String name, double place_lon, double place_lat, String ad_description, String ad_offer_road, String ad_offer, String ad_codename_description, String ad_codename, String ad_logo) {
        super(LocationManager.GPS_PROVIDER);
        this.id = id;
        this.name = name;
        // The place location is copied from this new object, so it takes its provider from here;
        // only its longitude and latitude are then set.
        placeLocation = new Location(this);
        placeLocation.setLongitude(place_lon);
        placeLocation.setLatitude(place_lat);
        this.ad_description = ad_description;
        this.ad_offer_road = ad_offer_road;
        this.ad_offer = ad_offer;
        this.ad_codename_description = ad_codename_description;
        this.ad_codename = ad_codename;
        this.ad_logo = ad_logo;
    }

    /**
     * Copies only the Location part, leaving placeLocation and all strings null. A place location
     * must therefore be set before distenceToCaffe or writeToParcel are called, since both read
     * it.
     */
    public AdLocation(Location l) {
        super(l);
    }

    public AdLocation(Location l, String id, String name, double place_lon, double place_lat, String ad_description, String ad_offer_road, String ad_offer, String ad_codename_description, String ad_codename, String ad_logo) {
        super(l);
        this.id = id;
        this.name = name;
        // Here the copy takes the time, accuracy and other fields of l, and only the coordinates
        // are replaced with the place's.
        placeLocation = new Location(this);
        placeLocation.setLongitude(place_lon);
        placeLocation.setLatitude(place_lat);
        this.ad_description = ad_description;
        this.ad_offer_road = ad_offer_road;
        this.ad_offer = ad_offer;
        this.ad_codename_description = ad_codename_description;
        this.ad_codename = ad_codename;
        this.ad_logo = ad_logo;
    }

    public String getAd_logo() {
        return ad_logo;
    }

    public void setAd_logo(String ad_logo) {
        this.ad_logo = ad_logo;
    }

    public String getAd_codename() {
        return ad_codename;
    }

    public void setAd_codename(String ad_codename) {
        this.ad_codename = ad_codename;
    }

    public String getAd_codename_description() {
        return ad_codename_description;
    }

    public void setAd_codename_description(String ad_codename_description) {
        this.ad_codename_description = ad_codename_description;
    }

    public String getAd_offer() {
        return ad_offer;
    }

    public void setAd_offer(String ad_offer) {
        this.ad_offer = ad_offer;
    }

    public String getAd_offer_road() {
        return ad_offer_road;
    }

    public void setAd_offer_road(String ad_offer_road) {
        this.ad_offer_road = ad_offer_road;
    }

    public String getAd_description() {
        return ad_description;
    }

    public void setAd_description(String ad_description) {
        this.ad_description = ad_description;
    }

    public Location getPlaceLocation() {
        return placeLocation;
    }

    public void setPlaceLocation(Location placeLocation) {
        this.placeLocation = placeLocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the distance in metres from the place location to l, not from this object's own
     * position.
     */
    public float distenceToCaffe(Location l) {
        return placeLocation.distanceTo(l);
    }



    /**
     * Android uses this creator to rebuild objects from a parcel; it hands each parcel to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<AdLocation> CREATOR = new Creator<AdLocation>() {
        @Override
        public AdLocation createFromParcel(Parcel in) {
            return new AdLocation(in);
        }

        @Override
        public AdLocation[] newArray(int size) {
            return new AdLocation[size];
        }
    };

    /**
     * Reads the base Location through Location.CREATOR first, matching the super call in
     * writeToParcel, then reads each value in the written order. The place is rebuilt with the GPS
     * provider and only its longitude and latitude, so its other fields are not restored.
     */
    public AdLocation(Parcel parcel) {
        super(Location.CREATOR.createFromParcel(parcel));
        id = parcel.readString();
        name = parcel.readString();

        double place_lon = parcel.readDouble();
        double place_lat = parcel.readDouble();
        placeLocation = new Location(LocationManager.GPS_PROVIDER);
        placeLocation.setLongitude(place_lon);
        placeLocation.setLatitude(place_lat);
        ad_description = parcel.readString();
        ad_offer_road = parcel.readString();
        ad_offer = parcel.readString();
        ad_codename_description = parcel.readString();
        ad_codename = parcel.readString();
        ad_logo = parcel.readString();
    }

    /**
     * This write order must match the Parcel constructor exactly; a new field needs a write and a
     * read at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(id);
        out.writeString(name);

        out.writeDouble(placeLocation.getLongitude());
        out.writeDouble(placeLocation.getLatitude());
        out.writeString(ad_description);
        out.writeString(ad_offer_road);
        out.writeString(ad_offer);
        out.writeString(ad_codename_description);
        out.writeString(ad_codename);
        out.writeString(ad_logo);
    }
}
