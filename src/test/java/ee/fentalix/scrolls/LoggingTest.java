/*
 * Tests the Log wrapper and the log upload. The first test checks the device info written at
 * application start, that an existing logger follows a later setImplementation, that verbosity
 * drops lower levels, and that an error with a cause logs the message followed by the trace. The
 * other two run LogPostImpl.post against a LogServer, then check the returned id, the uploaded
 * text, the request fields, the authorization on both requests, and that the input stream gets
 * closed.
 */
package ee.fentalix.scrolls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import ee.fentalix.scrolls.tools.LogHelper;
import stubs.LogServer;

/** Logging and log upload (job 11). */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Overrides close to record the call, so the tests can check that post closes its input on
     * both success and error.
     */
    private static class ClosingStream extends ByteArrayInputStream {
        boolean closed;

        ClosingStream(byte[] data) {
            super(data);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void everyLoggerWritesToLogcatAtTheSetVerbosity() {
        assertTrue(ShadowLog.getLogsForTag("SpeedApplication").get(0).msg.contains(LogHelper.getDeviceInfo()));

        // Created before any implementation is set. With Log.class as the implementation its error
        // writes nothing, and the count of one entry under "Early" shows it.
        Log early = Log.getInstance("Early");
        Log.setImplementation(Log.class);
        early.e("dropped");
        Log.setImplementation(LogImplCat.class);
        Log.setVerbosity(android.util.Log.INFO);
        // Debug is below the INFO verbosity, so only the info line reaches logcat.
        early.d("below the verbosity");
        early.i("info");
        // Passing the object tags the entry with its class's simple name, as the lookup under
        // "LoggingTest" shows.
        Log.getInstance(this).e("failed", new IllegalStateException("cause"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Early");
        assertEquals(1, logs.size());
        assertEquals("info", logs.get(0).msg);
        assertEquals(android.util.Log.INFO, logs.get(0).type);
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("LoggingTest").get(0);
        assertEquals(android.util.Log.ERROR, error.type);
        assertTrue(error.msg.startsWith("failed\njava.lang.IllegalStateException: cause"));
    }

    @Test
    public void aLogIsPostedInTwoStepsAndItsIdReturned() throws Exception {
        // Setting the Android ID lets the DeviceId field be checked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        LogPostImpl.configure(RuntimeEnvironment.getApplication(), "speed-android");
        LogPostImpl.credentials = "speed:secret";
        try (LogServer server = new LogServer()) {
            // apiUri and credentials are static, so both must be set before post runs.
            LogPostImpl.apiUri = server.getApiUri();
            ClosingStream log = new ClosingStream("first line\nsecond line\n".getBytes("UTF-8"));
            String id = new LogPostImpl().post(log, 23);

            assertEquals("1", id);
            assertEquals("first line\nsecond line\n", new String(server.getLog(id), "UTF-8"));
            JSONObject request = server.getRequests().get(0);
            assertEquals("speed-android", request.getString("ProjectName"));
            assertEquals("2016.07.19.r4", request.getString("Version"));
            assertEquals(LogHelper.getDeviceInfo(), request.getString("DeviceModel"));
            assertEquals("a1b2c3", request.getString("DeviceId"));
            assertTrue(log.closed);
            // Both steps carry the credentials that were set, and no built-in ones.
            String basic = "Basic " + Base64.encodeToString("speed:secret".getBytes("UTF-8"), Base64.NO_WRAP);
            assertEquals(Arrays.asList(basic, basic), server.getAuthorizations());
        }
    }

    @Test
    public void anErrorAnswerGivesNullAndTheStreamIsClosed() throws Exception {
        try (LogServer server = new LogServer()) {
            // Pointing the address at an unknown path makes the server answer with an error. post
            // must return null and close the stream, and the server records no request.
            LogPostImpl.apiUri = server.getApiUri().replace("/api/post", "/api/unknown");
            ClosingStream log = new ClosingStream("line\n".getBytes("UTF-8"));
            assertNull(new LogPostImpl().post(log, 5));
            assertTrue(log.closed);
            assertTrue(server.getRequests().isEmpty());
        }
    }
}
