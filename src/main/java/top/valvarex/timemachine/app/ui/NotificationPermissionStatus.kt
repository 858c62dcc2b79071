/*
 * Reads whether the app may post notifications and packs the answer with its inverse and a short
 * status label for display.
 */
package top.valvarex.timemachine.app.ui

import android.content.Context
import androidx.core.app.NotificationManagerCompat

data class NotificationPermissionStatus(
    val isGranted: Boolean,
    val isDenied: Boolean,
    val description: String
) {
    companion object {
        fun fromContext(context: Context): NotificationPermissionStatus {
            // isDenied is always the negation of this value, so exactly one of the two flags is
            // true.
            val isGranted = NotificationManagerCompat.from(context).areNotificationsEnabled()
            return NotificationPermissionStatus(
                isGranted = isGranted,
                isDenied = !isGranted,
                description = if (isGranted) "已开启" else "未开启"
            )
        }
    }
}
