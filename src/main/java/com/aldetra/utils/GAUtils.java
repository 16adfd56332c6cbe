/*
 * Each push method builds a short event text from the activity's simple class name, a screen name,
 * or a banner type and id, and passes it to log. log reads App.isGA on every call, so switching
 * the flag takes effect at once.
 */
package com.aldetra.utils;

import android.app.Activity;
import android.util.Log;

import com.aldetra.App;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is only written to
 * the log, when App.isGA is on.
 */
public class GAUtils {
    public static void pushOpenActivityEvent(Activity activity) {
        log("open activity " + activity.getClass().getSimpleName());
    }

    public static void pushCloseActivityEvent(Activity activity) {
        log("close activity " + activity.getClass().getSimpleName());
    }

    public static void pushOpenScreenEvent(Activity activity, String screen) {
        log("open screen " + screen);
    }

    public static void pushCloseScreenEvent(Activity activity, String screen) {
        log("close screen " + screen);
    }

    public static void showBanner(Activity activity, String type, int bannerId) {
        log("show banner " + type + " " + bannerId);
    }

    /**
     * All events share the tag "GA", so a single log filter shows every one of them.
     */
    private static void log(String event) {
        if (App.isGA) {
            Log.v("GA", event);
        }
    }
}
