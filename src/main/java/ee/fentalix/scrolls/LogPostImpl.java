/*
 * Uploads a log stream to a remote server in two HTTPS requests. The first is a POST of JSON
 * metadata built from fields inherited from LogPost, and its JSON reply supplies an upload URL and
 * an id. The second is a chunked PUT of the log text to that URL. configure fills in the device
 * id, model and app version before any upload, and post returns the id on success or null on an IO
 * or JSON failure.
 */
package ee.fentalix.scrolls;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import ee.fentalix.scrolls.tools.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogPostImpl extends LogPost {

    private static final int BUFFER_SIZE = 4096;

    @SuppressWarnings("deprecation")
    public static void configure(Context context, String projectName) {
        configure(projectName);

        setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setDeviceModel(LogHelper.getDeviceInfo());
        setVersion(getAppVersionName(context));
        
        setImplementation(LogPostImpl.class);
    }

    /**
     * Looks up this app's own package, returning an empty string if the package manager reports it
     * as not found.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
           PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
           versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static final String VERIFY_HOST = "logs.example";
    public static String apiUri;
    static {
        // Built once from VERIFY_HOST on port 8443; the field is public and not final, so it can
        // be replaced before post runs.
        apiUri = "https://"+ VERIFY_HOST +":8443/api/post";
    }
    /** The log server's "user:password", set by the app that uploads; none is built in. */
    public static String credentials;

    @Override
    public String post(InputStream is, int size) {
        try {
            JSONObject resp = firstStage();
            // optString gives "" for a missing "Url", and new URL("") then throws
            // MalformedURLException, an IOException, so post returns null.
            secondStage(is, resp.optString("Url"), size);
            // A reply without "Id" yields an empty string, not null.
            return resp.optString("Id");
        } catch (IOException ioe) {
            android.util.Log.w("LogPost", "logpost failed", ioe);
        } catch (JSONException e) {
            android.util.Log.w("LogPost", "logpost failed", e);
        } finally {
            // Runs on success and failure alike; a failing close is ignored.
            try { is.close(); } catch (Exception e) {}
        }
        return null;
    }

    private JSONObject firstStage() throws IOException, JSONException {
        // Encoded up front so the exact byte count is known for fixed-length streaming below.
        byte[] payload = getRequestBody().getBytes("UTF-8");

        URL url = new URL(apiUri);
        disableConnectionReuseIfNecessary();
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");

            if (credentials != null) {
                // NO_WRAP keeps the encoded value on one header line; the credentials are
                // converted with the platform default charset.
                con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }

            con.addRequestProperty("Content-Type", "application/json");
            con.addRequestProperty("Accept", "application/json");

            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(payload.length);
            OutputStream os = con.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
            bos.write(payload);
            // Closing the stream completes the request body before the response is read.
            bos.close();

            int respCode = con.getResponseCode();
            // Only 200 counts as success; any other status, including other 2xx codes, becomes an
            // IOException.
            if (respCode != 200) {
                throw new IOException("Response code: " + respCode);
            }

            InputStream is = con.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
            StringBuilder rawJson = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(bis, "UTF-8");
            char[] buf = new char[BUFFER_SIZE];
            int read;
            // Reads the whole reply as UTF-8 text before parsing it as one JSON object.
            while ((read = reader.read(buf)) != -1) {
                rawJson.append(buf, 0, read);
            }
            return new JSONObject(rawJson.toString());
        } finally {
            // Runs even when writing, the status check or parsing throws.
            con.disconnect();
        }
    }

    private void secondStage(InputStream is, String uri, int size) throws IOException {
        URL url = new URL(uri);
        disableConnectionReuseIfNecessary();
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        try {
            con.setRequestMethod("PUT");

            if (credentials != null) {
                con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }

            con.setDoOutput(true);
            // Passing 0 asks for the default chunk size, so the body is streamed without knowing
            // its total length.
            con.setChunkedStreamingMode(0);
            BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream(), BUFFER_SIZE);
            BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);

            // Both reader and writer use the platform default charset, so the log text is decoded
            // and re-encoded with it.
            InputStreamReader reader = new InputStreamReader(bis);
            OutputStreamWriter writer = new OutputStreamWriter(bos);
            char[] buffer = new char[BUFFER_SIZE];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, read);
            }
            writer.flush();
            // Closing the writer ends the chunked body; it must happen before getResponseCode.
            writer.close();
            reader.close();

            int respCode = con.getResponseCode();
            if (respCode != 200) {
                throw new IOException("Response code: " + respCode);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * putOpt skips null values, so unset fields are left out of the JSON rather than sent as null.
     */
    private String getRequestBody() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.putOpt("ProjectName", projectName);
        obj.putOpt("Version", version);
        obj.putOpt("Revision", revision);
        obj.putOpt("DeviceModel", deviceModel);
        obj.putOpt("DeviceId", deviceId);
        obj.putOpt("LogType", type);
        // A null or empty tag array adds no "Tags" key.
        if (tags != null && tags.length > 0) {
            obj.putOpt("Tags", new JSONArray(Arrays.asList(tags)));
        }
        obj.putOpt("Metadata", metadata);
        return obj.toString();
    }

    private void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive before Froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Sets a process-wide system property, which affects every later HTTP connection, not
            // just this class's.
            System.setProperty("http.keepAlive", "false");
        }
    }

}
