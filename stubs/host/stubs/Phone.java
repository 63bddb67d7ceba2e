package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvara.android.speed.SpeedApplication;
import com.obvara.android.speed.util.CameraLocations;
import com.obvara.android.speed.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start, and the phone's part in tests: boots the app in Robolectric from the launcher, runs
 * the activities and services that the app starts as Android would, and feeds it GPS fixes, one
 * a second. Run as the README's start command:
 * <pre>mvn -q test -Dtest=Phone -Ddrive=stubs/drive.csv</pre>
 * which serves stubs/camerasads.json from the camera data server stand-in, replays the drive file
 * (latitude, longitude, km/h, bearing per line; an empty km/h is a fix without speed), prints the
 * visible texts of the screen after each fix and saves a screenshot of it in target/phone/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private static final long FRAME_MS = 16;
    /** How long the phone takes to answer the user or a change of its state: a few frames. */
    private static final int UI_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack, top last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    /** Screens started for a result, with their request: the screen below gets the result. */
    private final Map<Activity, ShadowActivity.IntentForResult> startedForResult = new HashMap<Activity, ShadowActivity.IntentForResult>();
    private final Set<Activity> stopped = new HashSet<Activity>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /** Intents for other apps (settings, browser), which the phone only notes. */
    public final List<Intent> openedElsewhere = new ArrayList<Intent>();
    private int startId;
    private CharSequence lastToast;

    public Phone() {
        // A new process: the app's static state starts empty, and billing as the stand-in starts.
        CameraLocations.setCameraLocations(null);
        CameraLocations.setDataVersion(null);
        CameraLocations.setFormatVersion(null);
        SpeedApplication.mirrorModeEnabled = false;
        SpeedApplication.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        try {
            staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        IabHelper.setOwned("", false);
        IabHelper.setAvailable(true);
        // The display draws a frame as the clock passes, not on every idle, so endless
        // animations don't stall the phone.
        ShadowChoreographer.setPaused(true);
        // The phone's clock starts at today's date (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        syncLocalTime();
        // The sounds: every data source plays for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // A real MediaPlayer reports each file's own length instead.
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
    }

    private static Field staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Taps the launcher icon, waits out the splash screen (2 s) and returns the screen then on top. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launcher);
        follow();
        wait(2000 + UI_MS);
        return top();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    /** Lets time pass on the phone, a frame at a time, so that what the app posts runs when it is due. */
    public void wait(int ms) {
        long end = SystemClock.uptimeMillis() + ms;
        follow();
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, end - SystemClock.uptimeMillis())));
            syncLocalTime();
            follow();
        }
    }

    /**
     * Local time (Calendar, DateFormat) follows the phone's clock, which Robolectric keeps as its
     * uptime: the JVM's own clock can't be moved, so its time zone's offset is.
     */
    private static void syncLocalTime() {
        long real = System.currentTimeMillis();
        TimeZone zone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
        // The new default zone keeps one fixed offset with no daylight-saving rules, so unlike on
        // a phone the local clock never changes over during a run.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(real) + (int) (SystemClock.uptimeMillis() - real), zone.getID()));
    }

    /** One GPS fix, then a second passes. A null speed is a fix without speed. */
    public void fix(double latitude, double longitude, Float kmh, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (kmh != null) {
            location.setSpeed(kmh / 3.6f);
        }
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(SystemClock.uptimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        wait(1000);
    }

    public void gpsEnabled(boolean enabled) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        wait(UI_MS);
    }

    public ShadowGpsLocationManager gps() {
        return (ShadowGpsLocationManager) shadowOf(locationManager());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    public void tap(View view) {
        view.performClick();
        wait(UI_MS);
    }

    /** A touch anywhere on the top screen. */
    public void touch() {
        Activity top = top();
        long now = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        wait(UI_MS);
    }

    public void back() {
        top().onBackPressed();
        wait(UI_MS);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog shown. */
    public void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        wait(UI_MS);
    }

    /** The home button: the app's screen goes to the background. */
    public void home() {
        Activity top = top();
        if (top != null && !stopped.contains(top)) {
            activities.get(activities.size() - 1).userLeaving().pause().stop();
            stopped.add(top);
        }
        wait(UI_MS);
    }

    /** The power button. */
    public void screen(boolean on) {
        // Turning the screen off here leaves the top activity resumed; on Android it would be
        // paused and stopped.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(on);
        wait(UI_MS);
    }

    /** Runs what the app has asked of the system since the last step, until nothing more is asked. */
    private void follow() {
        boolean changed = true;
        while (changed) {
            awaitBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(intent);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                changed |= stopService(intent.getComponent());
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> service : new ArrayList<Map.Entry<Class<?>, ServiceController<? extends Service>>>(services.entrySet())) {
                if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                    changed |= stopService(new ComponentName(app, service.getKey()));
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
        }
    }

    /** The loaders' work runs on support-v4's own threads: it finishes before time goes on. */
    private static void awaitBackgroundWork() {
        try {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) staticField(
                    Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR").get(null);
            // On a device the main thread runs on while loader work is pending; here the phone's
            // time stands still until the pool has finished every task.
            while (pool.getTaskCount() != pool.getCompletedTaskCount()) {
                Thread.sleep(1);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("  [phone] opens " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            // Android would start the other app's activity, or throw ActivityNotFoundException if
            // none matches; here nothing opens.
            openedElsewhere.add(intent);
            return;
        }
        Class<? extends Activity> activityClass = classOf(intent).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().getClass() == activityClass) {
                    while (activities.size() > i) {
                        activities.get(activities.size() - 1).get().finish();
                        finish(activities.size() - 1);
                    }
                    break;
                }
            }
        }
        Activity caller = top();
        ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(caller).getNextStartedActivityForResult();
        } else {
            forResult = null;
        }
        boolean hideCaller = caller != null && !caller.isFinishing() && !stopped.contains(caller);
        if (hideCaller) {
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        if (forResult != null) {
            startedForResult.put(controller.get(), forResult);
        }
        if (hideCaller) {
            activities.get(activities.size() - 1).stop();
            stopped.add(caller);
        }
        activities.add(controller);
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = activities.remove(index);
        Activity activity = controller.get();
        boolean wasTop = index == activities.size();
        if (!stopped.remove(activity)) {
            controller.pause().stop();
        }
        controller.destroy();
        ShadowActivity.IntentForResult forResult = startedForResult.remove(activity);
        if (wasTop && !activities.isEmpty()) {
            ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
            if (forResult != null) {
                // On Android the result arrives after the screen below has restarted and started,
                // just before onResume; here it comes before the restart.
                shadowOf(below.get()).callOnActivityResult(forResult.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (stopped.remove(below.get())) {
                below.restart().resume();
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        Class<?> serviceClass = classOf(intent);
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Android queues each intent to one running instance and handles it on a worker
            // thread; here every intent gets its own instance, handled at once on this thread.
            Robolectric.buildIntentService((Class) serviceClass, intent).create().handleIntent().destroy();
            return;
        }
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService((Class) serviceClass, intent).create();
            services.put(serviceClass, controller);
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, ++startId);
    }

    private boolean stopService(ComponentName component) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> service : services.entrySet()) {
            if (service.getKey().getName().equals(component.getClassName())) {
                services.remove(service.getKey()).destroy();
                return true;
            }
        }
        return false;
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: the texts (with their colours) and bars of the top screen, its dialog and a new toast. */
    private String screenText() {
        StringBuilder text = new StringBuilder();
        Activity top = top();
        if (top != null) {
            text.append(top.getClass().getSimpleName()).append(':');
            describe(top.getWindow().getDecorView(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append(" / dialog:");
            describe(dialog.getWindow().getDecorView(), text);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            text.append(" / toast: ").append(toast);
            lastToast = toast;
        }
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView textView = (TextView) view;
            text.append(" \"").append(textView.getText()).append('"');
            text.append(String.format("#%06x", textView.getCurrentTextColor() & 0xffffff));
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            ProgressBar bar = (ProgressBar) view;
            text.append(" [bar ").append(bar.getProgress()).append('/').append(bar.getMax()).append(']');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    /** Saves what the top screen shows as a PNG. */
    private void screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The start: replays the drive file given as -Ddrive. */
    @Test
    public void drive() throws Exception {
        String drive = System.getProperty("drive", "stubs/drive.csv");
        try (CameraDataServer server = new CameraDataServer(Files.readAllBytes(Paths.get("stubs/camerasads.json")));
             BufferedReader lines = new BufferedReader(new FileReader(drive))) {
            launch();
            String dataVersion = String.valueOf(CameraLocations.getDataVersion());
            System.out.println("start: " + screenText() + " (cameras loaded: " + cameraCount() + ", data version " + dataVersion + ")");
            String line;
            int n = 0;
            while ((line = lines.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",", -1);
                fix(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                        f[2].trim().isEmpty() ? null : Float.valueOf(f[2].trim()), Float.parseFloat(f[3].trim()));
                n++;
                File shot = new File(String.format("target/phone/%03d.png", n));
                if (top() != null) {
                    screenshot(shot);
                }
                System.out.println(String.format("fix %d (%s): %s", n, line.trim(), screenText()));
                if (!String.valueOf(CameraLocations.getDataVersion()).equals(dataVersion)) {
                    dataVersion = String.valueOf(CameraLocations.getDataVersion());
                    System.out.println("  cameras loaded: " + cameraCount() + ", data version " + dataVersion);
                }
            }
            System.out.println("screenshots: target/phone/");
        }
    }

    private static int cameraCount() {
        return CameraLocations.getCameraLocations() == null ? 0 : CameraLocations.getCameraLocations().size();
    }
}
