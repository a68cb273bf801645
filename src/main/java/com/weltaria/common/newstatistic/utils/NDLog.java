/*
 * Wraps android.util.Log behind one static switch that is off by default and silences info and
 * debug messages. Errors are logged whatever the switch says, and setEnableLog affects every later
 * call in the process.
 */
package com.weltaria.common.newstatistic.utils;

import android.util.Log;

/**
 * The statistics' log: info and debug only when enabled, errors always.
 */
public class NDLog {

    private static boolean enableLog = false;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void i(String tag, String msg) {
        if (enableLog) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
