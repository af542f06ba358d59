/*
 * Stand-in for the push SDK's JPushInterface. No push server can be had here, so no device is
 * registered: it keeps what the app hands it and nothing more.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static boolean debugMode;
    private static Context context;
    private static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    /** Empty: no server has registered this device. */
    public static String getRegistrationID(Context appContext) {
        return "";
    }

    /**
     * Stores the alias at once and ignores the sequence number. JPush itself sets an alias through
     * its server and reports the result to a receiver later.
     */
    public static void setAlias(Context appContext, int sequence, String newAlias) {
        alias = newAlias;
    }

    public static boolean isInited() {
        return context != null;
    }

    public static String getAlias() {
        return alias;
    }
}
