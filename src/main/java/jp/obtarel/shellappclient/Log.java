/*
 * Passes each call straight to android.util.Log at the same level, verbose, info or error, with
 * tag and message unchanged.
 */
package jp.obtarel.shellappclient;

/**
 * The app's log, on android.util.Log.
 */
public class Log {

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
