package ee.fentalix.scrolls.tools;

import android.os.Build;

public class LogHelper {

    /**
     * Maker, model and Android version of this device, e.g. "Google Pixel 8, Android 15 (API 35)".
     */
    public static String getDeviceInfo() {
        // Reads only Build constants, so every call in a process gives the same text.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
