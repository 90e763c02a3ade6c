/*
 * Stand-in for Samsung's android.util.secutil.Log, which only Samsung's build of the
 * framework has: writes to android.util.Log.
 */
package android.util.secutil;

public final class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
