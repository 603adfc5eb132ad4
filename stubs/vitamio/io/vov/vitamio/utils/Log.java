/*
 * Stand-in for Vitamio's Log: hands the message to the platform log.
 */
package io.vov.vitamio.utils;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
