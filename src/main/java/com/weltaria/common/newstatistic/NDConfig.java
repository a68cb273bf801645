/*
 * Holds one process-wide settings object for the statistics SDK, created on the first getInstance
 * call; the context argument is not used. The only setting kept is the event app-version filter
 * flag, which is on by default.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

/**
 * Settings of the statistics SDK.
 */
public class NDConfig {

    private static NDConfig instance;

    private boolean eventAppVersionFilter = true;

    public static synchronized NDConfig getInstance(Context context) {
        if (instance == null) {
            instance = new NDConfig();
        }
        return instance;
    }

    public void setEventAppVersionFilter(boolean eventAppVersionFilter) {
        this.eventAppVersionFilter = eventAppVersionFilter;
    }
}
