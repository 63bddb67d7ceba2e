/*
 * Downloads camera location data at most once a day, checks it and installs it as the local camera
 * data file. Each intent runs on the IntentService worker thread. The skip test reads the
 * last-update time from shared preferences. A new download is parsed from memory and its format
 * and data versions are checked against the stored data version and the constants. Only then are
 * the bytes written to disk and the timestamp and version saved. Every outcome except the skip
 * sends a local ACTION_CAMERAS_UPDATED broadcast, and failures also carry EXTRA_CONNECTION_ERROR.
 */
package com.obvara.android.speed.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.loader.CameraLoader;
import com.obvara.android.speed.util.CameraLocations;
import com.obvara.android.speed.util.Constants;
import com.obvara.android.speed.util.SharedPrefsHelper;

import ee.fentalix.scrolls.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class CameraUpdaterService extends IntentService {

	public final static String ACTION_CAMERAS_UPDATED = "com.obvara.android.speed.intent.ACTION_CAMERAS_UPDATED";
	/**
	 * Intent parameter for the cameras update action. Signifies that downloading or validating
	 * the camera data failed.
	 */
	public final static String EXTRA_CONNECTION_ERROR = "com.obvara.android.speed.intent.EXTRA_CONNECTION_ERROR";
	
	/**
	 * One day, 86,400,000 ms, which still fits in an int.
	 */
	private final static int MAX_UPDATE_FREQUENCY = 1000 * 60 * 60 * 24;

	/**
	 * Applied below as the read timeout, 60 s, while the connect timeout is 30 s.
	 */
	private static final int READ_TIMEOUT = 1000 * 60;
	private static final int CONNECTION_TIMEOUT = 1000 * 30;
	
	private final Log log = Log.getInstance(getClass().getSimpleName());
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public CameraUpdaterService() {
		super(CameraUpdaterService.class.getSimpleName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		log.d("onHandleIntent action=" + intent.getAction());
		
		SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
		// A missing key gives 0, so on the first run the elapsed time is huge and the update
		// proceeds.
		Long lastUpdateTime = prefs.getLong(Constants.PREFS_KEY_LAST_UPDATE, 0);
		// For example, an update stored 23 hours ago gives less than 86,400,000 ms, so this intent
		// does nothing and sends no broadcast.
		if (System.currentTimeMillis() - lastUpdateTime < MAX_UPDATE_FREQUENCY) {
			log.d("Skipping camera update: last update was " 
					+ DateUtils.formatElapsedTime((System.currentTimeMillis() - lastUpdateTime) / 1000) + " ago");
			return;
		}
		
		log.d("Updating camera data from https://speedcam-data.example:8888/camerasads.json");
		long updateStartTime = System.currentTimeMillis();
		
		try {
			URL url = new URL("https://speedcam-data.example:8888/camerasads.json");
		    URLConnection ucon = url.openConnection();
		    ucon.setConnectTimeout(CONNECTION_TIMEOUT);
		    ucon.setReadTimeout(READ_TIMEOUT);
		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		        
		    // Download the file
		    ByteArrayBuffer baf = new ByteArrayBuffer(2052);
		    // Bytes are copied one at a time, and the buffer grows past its initial 2052 bytes as
		    // needed.
		    int curByte = 0;
		    try {
		    	while ( (curByte = bis.read()) != -1) {
		    		baf.append((byte) curByte);
		    	}
		    } finally {
		    	bis.close();
		    }

		    // Parse the file and check 
	    	String[] versions = new String[2];
		    try {
		    	// The parser fills versions, with the format version at index 0 and the data
		    	// version at index 1. If Long.valueOf meets a missing or non-numeric entry, the
		    	// exception is caught below as a failure.
		    	List<Location> locations = CameraLoader.parseLocations(new ByteArrayInputStream(baf.toByteArray()), versions);
		    	long currentDataVersion = SharedPrefsHelper.getCurrentDataVersion(SpeedApplication.getAppContext());
		    	// A server version equal to the stored one passes. For example, with 15 stored, 14
		    	// is rejected and 15 or 16 go on to the format check.
		    	if (currentDataVersion > Long.valueOf(versions[1]) || Long.valueOf(versions[1]) < Constants.MINIMUM_DATA_VERSION) {
		    		Log.getInstance(CameraLocations.class).d("onHandleIntent: Updating camera data failed, server data version: " 
		    			+ versions[1] + " is older than current data version: " + currentDataVersion);
		    		onNotifyCameraUpdateFailed();
		    		return;
		    	} else if (Long.valueOf(versions[0]) < Constants.MINIMUM_FORMAT_VERSION) {
		    		Log.getInstance(CameraLocations.class).d("onHandleIntent: Updating camera data failed, server format version: " 
			    			+ versions[0] + " is less than minimum format version: 2");
		    		onNotifyCameraUpdateFailed();
		    		return;
		    	} else if (Long.valueOf(versions[1]) < Constants.MINIMUM_DATA_VERSION) {
		    		Log.getInstance(CameraLocations.class).d("onHandleIntent: Updating camera data failed, server data version: " 
			    			+ versions[1] + " is less than minimum data version: 11");
		    		onNotifyCameraUpdateFailed();
		    		return;
		    	} else {
		    		// Even with acceptable versions, an empty or null list is treated as a bad
		    		// download and nothing is written.
		    		if (locations == null || locations.size() == 0) {
		    			log.w("onHandleIntent - Camera update doesn't validate!");
		    			onNotifyCameraUpdateFailed();
		    			return;
		    		}
		    		log.d("onHandleIntent - Camera update is valid, got "
		    				+ locations.size() + " cameras, format: " + versions[0] + ", data: " + versions[1]); 
		    	}
		    } catch (Exception e) {
		    	log.e("onHandleIntent - validate download", e);
		    	onNotifyCameraUpdateFailed();
		    	return;
		    }
		    
		    // Write the file beside cameras.json, then put it in its place, so that a failed write
		    // leaves the old file whole
		    synchronized (SpeedApplication.cameraFileLock) {
			    // The lock is held across both the write and the rename, so code synchronizing on
			    // the same object never overlaps a half-written replacement.
			    BufferedOutputStream bos = new BufferedOutputStream(openFileOutput(Constants.CAMERA_DATA_FILE + ".new", MODE_PRIVATE));
			    try {
				    bos.write(baf.toByteArray());
				    bos.flush();
			    } finally {
				    bos.close();
			    }
			    // renameTo reports failure only through its return value. The thrown IOException
			    // reaches the outer catch, so the timestamp is not saved and the next intent tries
			    // again.
			    if (!getFileStreamPath(Constants.CAMERA_DATA_FILE + ".new").renameTo(getFileStreamPath(Constants.CAMERA_DATA_FILE))) {
				    throw new IOException("Could not replace cameras.json");
			    }
		    }
		    
		    // Update timestamp
	    	prefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE, System.currentTimeMillis()).commit();
	    	// Update update time
	    	SharedPrefsHelper.saveLastUpdateTime(this);
	    	// Saving the accepted version makes it the floor for the comparison above on the next
	    	// run.
	    	SharedPrefsHelper.saveCurrentDataVersion(SpeedApplication.getAppContext(), Long.valueOf(versions[1]));
	    	// Notify listeners
	    	Intent broadcast = new Intent(ACTION_CAMERAS_UPDATED);
			// A success broadcast carries no EXTRA_CONNECTION_ERROR, which is how receivers tell
			// it from a failure.
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			
	    	log.d("Camera data update complete (" + (System.currentTimeMillis() - updateStartTime) + "ms)");
		} catch (IOException e) {
			log.w("Failed to update camera data", e);
			onNotifyCameraUpdateFailed();
		}
	}

	/**
	 * Used for download, parse, version and write failures alike, all on the same action as
	 * success.
	 */
	private void onNotifyCameraUpdateFailed() {
		log.d("onNotifyCameraUpdateFailed");
		Intent broadcast = new Intent(ACTION_CAMERAS_UPDATED);
		broadcast.putExtra(EXTRA_CONNECTION_ERROR, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
