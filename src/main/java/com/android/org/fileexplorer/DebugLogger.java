/*
 * Sends tagged messages to Android's log at verbose, info or error level through one shared
 * instance, under a fixed log tag, and only while the enabled flag is true.
 */
package com.android.org.fileexplorer;

import android.util.Log;

public class DebugLogger {
    private final static String tag = "MyDream";

    private static DebugLogger instance;
    private static boolean enabled = true;

    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }

        return instance;
    }

    /**
     * Prefixes the module tag and ":/" when a tag is given, so "Net" and "up" give "Net:/up"; a
     * null tag gives just "up".
     */
    private static String formatMessage(String moduleTag, String message) {
        return (moduleTag != null ? (moduleTag + ":/"): "" ) + message;
    }

    public void verbose(String moduleTag, String message) {
        if(enabled) {
            Log.v(tag, formatMessage(moduleTag, message));
        }
    }

    public void info(String moduleTag, String message) {
        if(enabled) {
            Log.i(tag, formatMessage(moduleTag, message));
        }
    }

    public void error(String moduleTag, String message) {
        if(enabled) {
            Log.e(tag, formatMessage(moduleTag, message));
        }
    }
}
