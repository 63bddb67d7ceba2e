package ee.fentalix.scrolls;

import java.io.InputStream;

/**
 * Uploads logs. The fields describe the project and device and go with every upload.
 */
public abstract class LogPost {

    private static Class<? extends LogPost> implementation;

    /**
     * Static, so one project and device description is shared by every upload. Protected so
     * implementations can read these fields when they build an upload. Fields without a setter
     * here stay null unless a subclass sets them.
     */
    protected static String projectName;
    protected static String version;
    protected static String revision;
    protected static String deviceModel;
    protected static String deviceId;
    protected static String type;
    protected static String[] tags;
    protected static String metadata;

    public static void configure(String projectName) {
        LogPost.projectName = projectName;
    }

    public static void setDeviceId(String deviceId) {
        LogPost.deviceId = deviceId;
    }

    public static void setDeviceModel(String deviceModel) {
        LogPost.deviceModel = deviceModel;
    }

    public static void setVersion(String version) {
        LogPost.version = version;
    }

    public static void setImplementation(Class<? extends LogPost> implementationClass) {
        implementation = implementationClass;
    }

    /**
     * Uploads size bytes of log from is.
     *
     * @return the id of the uploaded log, or null when the upload failed
     */
    public abstract String post(InputStream is, int size);
}
