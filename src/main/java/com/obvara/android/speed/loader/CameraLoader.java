package com.obvara.android.speed.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.obvara.android.speed.R;
import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.data.AdLocation;
import com.obvara.android.speed.data.CameraLocation;
import com.obvara.android.speed.service.CameraUpdaterService;
import com.obvara.android.speed.util.CameraLocations;
import com.obvara.android.speed.util.Constants;
import com.obvara.android.speed.util.SharedPrefsHelper;

import ee.fentalix.scrolls.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads cameras either from raw resources packed in this package or from a local file,
 * which may have been downloaded from the server.
 */
public class CameraLoader extends AsyncTaskLoader<List<Location>> {

    private final Log log = Log.getInstance(getClass().getSimpleName());
    private boolean fetchOnlineData = false;

    public CameraLoader(Context context) {
        super(context);
    }

    private CamerasUpdatedReceiver camerasUpdatedReceiver;
    private CameraUpdateFailureListener listener;

    private String formatVersion;
    private String dataVersion;

    public CameraLoader(Context context, boolean fetchOnlineData) {
        super(context);
        this.fetchOnlineData = fetchOnlineData;
    }

    /**
     * Loads camera locations from a file that has been previously downloaded and stored,
     * falling back to the bundled data.
     */
    @Override
    public List<Location> loadInBackground() {
        log.d("loadInBackground");
        List<Location> result;
        //to avoid reading the file while it is being written
        synchronized (SpeedApplication.cameraFileLock) {
            try {
                String tempVersion[] = new String[2];
                result = parseLocations(getContext().openFileInput(Constants.CAMERA_DATA_FILE), tempVersion);
                formatVersion = tempVersion[0];
                dataVersion = tempVersion[1];
                // Long.valueOf throws on a null or non-numeric version, and that too lands in the
                // catch and falls back to the bundled data. Files with format version below 2 or
                // data version below 11 are rejected the same way.
                if (Long.valueOf(formatVersion) < Constants.MINIMUM_FORMAT_VERSION) {
                    throw new IOException("loadInBackground: Invalid format version = " + formatVersion);
                }
                if (Long.valueOf(dataVersion) < Constants.MINIMUM_DATA_VERSION) {
                    throw new IOException("loadInBackground: Invalid data version" + dataVersion);
                }
                // The data version is recorded only after both checks pass, so a rejected cached
                // file never overwrites it.
                SharedPrefsHelper.saveCurrentDataVersion(SpeedApplication.getAppContext(),Long.valueOf(dataVersion));
                log.d("loadInBackground: Camera locations loaded from cache with format version: " + formatVersion + ", and data version: " + dataVersion);
            } catch (Exception e) {
                log.w("loadInBackground: No cached camera location data. Falling back to bundled data", e);
                try {
                    //warn the user about possibly loading old data
                    if (listener != null) {
                        listener.onCameraUpdateFailed();
                    }
                    String tempVersion[] = new String[2];
                    result = parseLocations(getContext().getResources().openRawResource(R.raw.cameras), tempVersion);
                    formatVersion = tempVersion[0];
                    dataVersion = tempVersion[1];
                    // The bundled data gets no version checks; its data version is saved whatever
                    // it is.
                    SharedPrefsHelper.saveCurrentDataVersion(SpeedApplication.getAppContext(),Long.valueOf(dataVersion));
                } catch (Exception ex) {
                    log.e("Oh no data read failed", ex);
                    // If both sources fail, an empty list is delivered rather than null, so
                    // onStartLoading will not force another load for this result.
                    result = new ArrayList<Location>();
                }
            }
        }
        return result;
    }

    /**
     *
     * @param in the read stream to parse
     * @param version array of two Strings to contain formatVersion and dataVersion
     * @return list of camera locations
     * @throws Exception when the data can't be parsed whole or the stream cannot be closed
     */
    public static List<Location> parseLocations(InputStream in, String[] version) throws Exception {

        // A parse error is logged and thrown on, so the caller never takes a partly parsed list
        // for the whole data.
        Log.getInstance(CameraLoader.class).d("parseLocations");

        List<Location> result = new ArrayList<Location>();

        Scanner scanner;

        try {
            //use \A as delimiter that matches the beginning of the input
            scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            //this returns a single string, containing the entire file
            String rawData = scanner.hasNext() ? scanner.next() : "";

            JSONObject camerasJson = new JSONObject(rawData);

            // The casts assume both versions are JSON strings; a numeric value throws
            // ClassCastException, which is logged and thrown on below.
            version[0] = (String) camerasJson.get("formatVersion");
            version[1] = (String) camerasJson.get("dataVersion");

            Log.getInstance(CameraLocations.class).d("parseLocations: Camera location format version:" + version[0] + ", data version: " + version[1]);


            JSONArray cameras = camerasJson.getJSONArray("cameras");
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject camera = cameras.getJSONObject(i);

                String id = camera.getString("id");
                String name = camera.getString("name");
                String directionOfTravel = camera.getString("from");
                String directionOfTrafficTravel = camera.getString("to");

                double longitude = camera.getDouble("longitude");
                double latitude = camera.getDouble("latitude");
                int maxSpeed = camera.getInt("speedLimit");
                int bearing = camera.getInt("bearing");

                //ignore cameras without a set bearing
                if (bearing != 0) {
                    CameraLocation cameraLocation = new CameraLocation(id,
                            name,
                            directionOfTravel,
                            directionOfTrafficTravel);
                    cameraLocation.setLongitude(longitude);
                    cameraLocation.setLatitude(latitude);
                    cameraLocation.setBearing(bearing);
                    cameraLocation.setSpeed(maxSpeed);
                    result.add(cameraLocation);

                    Log.getInstance(CameraLoader.class).d("Parsed camera:" + cameraLocation.getName() + " lat: " + latitude + " lon: " + longitude);
                }
            }
            // Without an "ads" key the cameras alone are returned; with it, the ads are added to
            // the same list after the cameras.
            if (!camerasJson.has("ads")) {
                Log.getInstance(CameraLoader.class).d("Parsed camera: No Ads array found " + ", Parse returned cameras: " + result.size());

                return result;
            }

            Log.getInstance(CameraLoader.class).d("Parsed camera: Ads array present ");
            JSONArray  ads = camerasJson.getJSONArray("ads");

            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);

                String id = ad.getString("id");
                String name = ad.getString("name");

                double longitude = ad.getDouble("longitude");
                double latitude = ad.getDouble("latitude");
                int bearing = ad.getInt("bearing");
                double place_lon = ad.getDouble("place_lon");
                double place_lat = ad.getDouble("place_lat");
                String ad_description = ad.getString("ad_description");
                String ad_offer_road = ad.getString("ad_offer_road");
                String ad_offer = ad.getString("ad_offer");
                String ad_codename_description = ad.getString("ad_codename_description");
                String ad_codename = ad.getString("ad_codename");
                String ad_logo = ad.getString("ad_logo");

                if (bearing != 0) {
                    AdLocation adLocation = new AdLocation(id,name,place_lon,place_lat, ad_description, ad_offer_road,
                            ad_offer,ad_codename_description, ad_codename, ad_logo);
                    adLocation.setLongitude(longitude);
                    adLocation.setLatitude(latitude);
                    adLocation.setBearing(bearing);

                    result.add(adLocation);

                    Log.getInstance(CameraLoader.class).d("Parsed ad:" + adLocation.getName() + " lat: " + latitude + " longitude: " + longitude);
                }
            }

        } catch (Exception e) {
            Log.getInstance(CameraLoader.class).e("parseLocations: Exception while parsing cameras", e);
            throw e;
        } finally {
            // Closing here in finally covers both the file and the raw resource, whichever the
            // caller opened.
            in.close();
        }

        Log.getInstance(CameraLoader.class).d("parseLocations: Parse returned cameras: " + result.size());

        return result;
    }

    @Override
    public void deliverResult(List<Location> locations) {
        log.d("deliverResult");
        //cache the results
        CameraLocations.setCameraLocations(locations);
        CameraLocations.setDataVersion(dataVersion);
        CameraLocations.setFormatVersion(formatVersion);

        if (isStarted()) {
            super.deliverResult(locations);
        }
    }

    @Override
    protected void onStartLoading() {
        log.d("onStartLoading");
        List<Location> locations = CameraLocations.getCameraLocations();
        if (locations != null) {
            log.d("onStartLoading locations!=null");
            // A loader asked for online data starts an update too; the receiver below reloads
            // when it is done.
            if (fetchOnlineData) {
                getContext().startService(new Intent(getContext(), CameraUpdaterService.class));
            }
            //deliver results right away, with the versions they were cached with
            formatVersion = CameraLocations.getFormatVersion();
            dataVersion = CameraLocations.getDataVersion();
            deliverResult(locations);

        } else {
            //start service
            log.d("onStartLoading locations=null");
            log.d("onStartLoading starting service");
            // With nothing cached yet, the updater service is started and a local load is forced
            // below, so data appears before any download finishes.
            getContext().startService(new Intent(getContext(), CameraUpdaterService.class));
        }
        //listen for camera data updates
        if (camerasUpdatedReceiver == null) {
            log.d("onStartLoading camerasUpdatedReceiver=null");
            // The receiver registers itself in its constructor; onReset unregisters it and sets
            // the field back to null so the next start registers a new one.
            camerasUpdatedReceiver = new CamerasUpdatedReceiver(this);
        }

        // A change reported by the receiver through onContentChanged is picked up here when
        // loading starts again.
        if (takeContentChanged() || locations == null) {
            log.d("onStartLoading (takeContentChanged() || locations == null)");
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        log.d("onReset");
        if (camerasUpdatedReceiver != null) {
            log.d("onReset camerasUpdatedReceiver!=null");

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(camerasUpdatedReceiver);
            camerasUpdatedReceiver = null;
        }
    }

    /**
     * To be able to check for errors (downloading, parsing, connecting) outside of this
     * class, a listener can be set to be notified about these errors.
     */
    public void setCameraUpdateFailureListener(CameraUpdateFailureListener listener) {
        this.listener = listener;
    }

    /**
     * If there is an error while loading camera location data,
     * the listener is notified.
     */
    public static interface CameraUpdateFailureListener {
        /**
         * Called by the loader when camera data could not be downloaded or loaded from a
         * cache file
         */
        public void onCameraUpdateFailed();
    }

    public static class CamerasUpdatedReceiver extends BroadcastReceiver {

        private CameraLoader loader;

        public CamerasUpdatedReceiver(CameraLoader loader) {
            this.loader = loader;

            IntentFilter filter = new IntentFilter(CameraUpdaterService.ACTION_CAMERAS_UPDATED);

            LocalBroadcastManager.getInstance(loader.getContext()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //in case when a connection error happens we want to notify the user.
            if (intent.getBooleanExtra(CameraUpdaterService.EXTRA_CONNECTION_ERROR, false)) {
                if (loader.listener != null) {
                    loader.listener.onCameraUpdateFailed();
                }
            } else {
                loader.onContentChanged();
            }
        }
    }
}
