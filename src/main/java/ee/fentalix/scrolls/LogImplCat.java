/*
 * Sends each message to logcat at its own level and tag, appending the throwable's stack trace
 * after a newline when one is given.
 */
package ee.fentalix.scrolls;

/**
 * Log implementation that writes to logcat.
 */
public class LogImplCat extends Log {

    @Override
    protected void print(int level, String tag, String msg, Throwable tr) {
        if (tr != null) {
            msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(level, tag, msg);
    }
}
