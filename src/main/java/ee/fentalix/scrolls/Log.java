package ee.fentalix.scrolls;

/**
 * Logger handed out per tag. Where the messages go is decided by the implementation plugged in
 * with setImplementation, and which levels pass by setVerbosity, for every logger at once.
 * Levels are those of android.util.Log: a message passes when its level is at least the
 * verbosity.
 */
public class Log {

    /**
     * One instance shared by every logger. Only its print method is used, so its own tag is null.
     */
    private static Log implementation;
    /**
     * VERBOSE is the lowest android.util.Log level, so every message passes until the verbosity is
     * raised.
     */
    private static int verbosity = android.util.Log.VERBOSE;

    private final String tag;

    /**
     * Lets implementation subclasses be created through newInstance in setImplementation. They
     * have no tag of their own.
     */
    protected Log() {
        this(null);
    }

    private Log(String tag) {
        this.tag = tag;
    }

    public static Log getInstance(String tag) {
        // A new logger on each call. A logger holds only its tag.
        return new Log(tag);
    }

    public static Log getInstance(Class<?> cls) {
        return getInstance(cls.getSimpleName());
    }

    public static Log getInstance(Object object) {
        return getInstance(object.getClass());
    }

    /**
     * Until an implementation is set, messages are dropped.
     */
    public static void setImplementation(Class<? extends Log> implementationClass) {
        try {
            // The class needs an accessible no-argument constructor. Any failure comes back as
            // IllegalArgumentException.
            implementation = implementationClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't create log implementation " + implementationClass, e);
        }
    }

    public static void setVerbosity(int level) {
        verbosity = level;
    }

    /**
     * Writes one message; implementations override this.
     */
    protected void print(int level, String tag, String msg, Throwable tr) {
    }

    private void log(int level, String msg, Throwable tr) {
        // Read once, so a concurrent setImplementation can't swap it between the null check and
        // the call.
        Log impl = implementation;
        // For example, with verbosity WARN, d and i are dropped while w and e pass.
        if (impl != null && level >= verbosity) {
            impl.print(level, tag, msg, tr);
        }
    }

    public void d(String msg) {
        log(android.util.Log.DEBUG, msg, null);
    }

    public void i(String msg) {
        log(android.util.Log.INFO, msg, null);
    }

    public void w(String msg) {
        log(android.util.Log.WARN, msg, null);
    }

    public void w(String msg, Throwable tr) {
        log(android.util.Log.WARN, msg, tr);
    }

    public void e(String msg) {
        log(android.util.Log.ERROR, msg, null);
    }

    public void e(String msg, Throwable tr) {
        log(android.util.Log.ERROR, msg, tr);
    }
}
