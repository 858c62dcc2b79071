/*
 * Turns a millisecond count into a short Chinese label in hours, minutes or seconds, discarding
 * sub-second remainders and clamping negative input to zero.
 */
package top.valvarex.timemachine.app.util

object DurationFormatter {
    fun formatDuration(ms: Int): String {
        val totalSeconds = maxOf(0, ms / 1000)
        return when {
            totalSeconds >= 3600 -> {
                val hours = totalSeconds.toDouble() / 3600.0
                // A value of 5400 s gives 1.5 and prints 1.5小时, and 7200 s prints 2小时, but 3601 s
                // rounds to 1.0小时.
                if (hours % 1.0 == 0.0) String.format("%.0f小时", hours)
                else String.format("%.1f小时", hours)
            }
            totalSeconds >= 60 -> {
                val minutes = totalSeconds.toDouble() / 60.0
                if (minutes % 1.0 == 0.0) String.format("%.0f分钟", minutes)
                else String.format("%.1f分钟", minutes)
            }
            else -> "${totalSeconds}秒"
        }
    }
}
