/*
 * Reports whether this app's process is at foreground importance, read from its own process state
 * via ActivityManager.getMyMemoryState; any exception yields false.
 */
package app.memory;

import android.app.ActivityManager;
import android.content.Context;

public abstract class ForegroundChecker {
    public static boolean isInForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(runningAppProcessInfo);
            // Only an exact IMPORTANCE_FOREGROUND match counts, so visible or foreground-service
            // importance returns false.
            return runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
            return false;
        }
    }
}
