/*
 * Tests how camera data gets from a server download into cameras.json, the stored data version and
 * last update time, and the in-memory camera list. Each test either calls CameraLoader directly or
 * runs CameraUpdaterService through Robolectric while a CameraDataServer serves a body inside a
 * try block. It then checks the file, the preferences and the ACTION_CAMERAS_UPDATED broadcasts
 * collected by the instance initializer. JUnit makes a new instance for each test, so each test
 * starts with an empty broadcast list.
 */
package com.obvara.android.speed.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obvara.android.speed.service.CameraUpdaterService;
import com.obvara.android.speed.util.CameraLocations;
import com.obvara.android.speed.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.CameraDataServer;
import stubs.Phone;

/** Camera data: load, download, validate, reload (job 9). */
@RunWith(RobolectricTestRunner.class)
public class CameraDataTest {

    /**
     * One camera entry in the download format, wrapped into a whole file by data().
     */
    private static final String CAMERA = "{\"id\":\"9\",\"name\":\"n\",\"from\":\"a\",\"to\":\"b\",\"latitude\":59.5,\"longitude\":24.5,\"speedLimit\":50,\"bearing\":90}";

    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();
    /** The update broadcasts: true for a failure. */
    private final List<Boolean> broadcasts = new ArrayList<Boolean>();

    /**
     * Builds a whole data file with both versions as quoted strings and the cameras as raw
     * comma-joined entries. For example, data("2", "12", CAMERA) gives
     * {"formatVersion":"2","dataVersion":"12","cameras":[{...}]}, and an empty cameras argument
     * gives an empty array.
     */
    private static String data(String format, String version, String cameras) {
        return "{\"formatVersion\":\"" + format + "\",\"dataVersion\":\"" + version + "\",\"cameras\":[" + cameras + "]}";
    }

    /**
     * Writes to the app's private files directory, which is the same file that camerasJson reads
     * back.
     */
    private void writeCamerasJson(String content) throws Exception {
        try (FileOutputStream out = app.openFileOutput("cameras.json", Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * Throws if the file is absent, so the test that expects no file checks File.exists instead.
     */
    private String camerasJson() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "cameras.json").toPath()), "UTF-8");
    }

    {
        // Registering in an instance initializer means the receiver is in place before any test
        // body runs. A broadcast without EXTRA_CONNECTION_ERROR is recorded as false, a success.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getBooleanExtra(CameraUpdaterService.EXTRA_CONNECTION_ERROR, false));
            }
        }, new IntentFilter(CameraUpdaterService.ACTION_CAMERAS_UPDATED));
    }

    /**
     * Runs one whole service lifecycle synchronously: create, handle the intent, destroy. It then
     * idles the main looper so LocalBroadcastManager delivers the queued broadcast before the
     * assertions read the list.
     */
    private void runUpdater() {
        Intent intent = new Intent(app, CameraUpdaterService.class);
        Robolectric.buildIntentService(CameraUpdaterService.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loaderTakesTheDownloadedFileOnlyWhenItsVersionsPass() throws Exception {
        // A one-element array lets the anonymous listener bump a counter held by the enclosing
        // method.
        final int[] failures = {0};
        CameraLoader loader = new CameraLoader(app);
        loader.setCameraUpdateFailureListener(new CameraLoader.CameraUpdateFailureListener() {
            @Override
            public void onCameraUpdateFailed() {
                failures[0]++;
            }
        });
        // Format 2 with version 12 is accepted: the loader returns the single camera and saves 12
        // as the current version.
        writeCamerasJson(data("2", "12", CAMERA));
        assertEquals(1, loader.loadInBackground().size());
        assertEquals(12, SharedPrefsHelper.getCurrentDataVersion(app));
        assertEquals(0, failures[0]);

        // Three rejected files: format 1, version 10, and an object with no fields. Each one makes
        // the loader return four cameras and set the version back from 12 to 11, and each fires
        // the failure listener once, for three in all.
        for (String rejected : new String[] {data("1", "12", CAMERA), data("2", "10", CAMERA), "{}"}) {
            writeCamerasJson(rejected);
            assertEquals(4, loader.loadInBackground().size());
            assertEquals(11, SharedPrefsHelper.getCurrentDataVersion(app));
        }
        assertEquals(3, failures[0]);
    }

    @Test
    public void aValidDownloadReplacesCamerasJsonRecordsTimeAndVersionAndBroadcasts() throws Exception {
        // The path is resolved against the working directory of the test process; the server
        // answers with exactly these bytes.
        byte[] served = Files.readAllBytes(Paths.get("stubs/camerasads.json"));
        try (CameraDataServer server = new CameraDataServer(served)) {
            runUpdater();
        }
        // The saved file must equal the served bytes, compared as UTF-8 text.
        assertEquals(new String(served, "UTF-8"), camerasJson());
        assertEquals(12, SharedPrefsHelper.getCurrentDataVersion(app));
        // The 60000 ms tolerance covers the time the test itself takes.
        assertEquals(System.currentTimeMillis(), SharedPrefsHelper.getLastUpdateTimeValue(app), 60000);
        assertEquals(1, broadcasts.size());
        assertEquals(false, broadcasts.get(0));
    }

    @Test
    public void anOlderLowVersionUnparsableEmptyOrMissingDownloadFailsAndKeepsCamerasJson() throws Exception {
        writeCamerasJson("kept");
        // With 13 stored, version 12 counts as older. The bodies are: older, format 1, version 10,
        // not JSON, and no cameras.
        SharedPrefsHelper.saveCurrentDataVersion(app, 13);
        String[] bodies = {data("2", "12", CAMERA), data("1", "14", CAMERA), data("2", "10", CAMERA), "not json", data("2", "14", "")};
        for (String body : bodies) {
            try (CameraDataServer server = new CameraDataServer(body.getBytes("UTF-8"))) {
                runUpdater();
            }
        }
        // A run with no server open adds a sixth failure, the connection error, so there are six
        // broadcasts and all of them are true.
        runUpdater();
        assertEquals(bodies.length + 1, broadcasts.size());
        assertTrue(broadcasts.toString(), !broadcasts.contains(false));
        assertEquals("kept", camerasJson());
        // -1 is what the preferences give when no update time was ever saved.
        assertEquals(-1L, SharedPrefsHelper.getLastUpdateTimeValue(app));
    }

    @Test
    public void within24HoursOfTheLastUpdateTheUpdaterDoesNothing() throws Exception {
        // Saving the time now puts the updater within its 24-hour window, so it sends no broadcast
        // and writes no file.
        SharedPrefsHelper.saveLastUpdateTime(app);
        try (CameraDataServer server = new CameraDataServer(Files.readAllBytes(Paths.get("stubs/camerasads.json")))) {
            runUpdater();
        }
        assertTrue(broadcasts.isEmpty());
        assertTrue(!new File(app.getFilesDir(), "cameras.json").exists());
    }

    @Test
    public void theAppReloadsTheDownloadedCameras() throws Exception {
        try (CameraDataServer server = new CameraDataServer(Files.readAllBytes(Paths.get("stubs/camerasads.json")))) {
            // Launching the app while the server is open must download the data and reload
            // CameraLocations, which gives version 12 with five cameras.
            phone.launch();
        }
        assertEquals("12", CameraLocations.getDataVersion());
        assertEquals(5, CameraLocations.getCameraLocations().size());
        assertNotEquals(-1L, SharedPrefsHelper.getLastUpdateTimeValue(app));
    }
}
