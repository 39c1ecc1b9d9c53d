package com.norvono.visualBroadcast;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Tells whether an activity of this app is shown in one of its tasks.
 */
public class ActivityUtil {

    /**
     * True when one of this app's tasks has the activity named className at its top.
     */
    public static boolean isActivityRunning(Context context, String className) {
        // getAppTasks lists only this app's tasks, so an activity of another app with the same
        // class name never matches.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            // Only the top activity counts; topActivity can be null, which is checked before
            // comparing.
            ComponentName top = task.getTaskInfo().topActivity;
            if (top != null && className.equals(top.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
