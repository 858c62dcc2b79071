package app.memory;

import android.app.ActivityManager;
import android.content.Context;

public abstract class ForegroundChecker {
    /**
     * Reports whether this process is in the foreground. Any failure, including a missing service
     * or one of the wrong type, yields false.
     */
    public static boolean isInForeground(Context context) {
        try {
            Object systemService = context.getSystemService("activity");
            ActivityManager activityManager = (ActivityManager) systemService;
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the passed object with the calling process's own state.
            ActivityManager.getMyMemoryState(runningAppProcessInfo);
            // 100 is the importance of a process in the foreground
            return runningAppProcessInfo.importance == 100;
        } catch (Exception e) {
            return false;
        }
    }
}
