package com.weltaria.common;

/**
 * The app's environment, made once for the whole process.
 */
public class UserAppEnv {

    private static UserAppEnv appEnv;

    private UserAppEnv() {
    }

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized UserAppEnv getAppEnv() {
        if (appEnv == null) {
            appEnv = new UserAppEnv();
        }
        return appEnv;
    }
}
