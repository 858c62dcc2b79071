/*
 * Pairs an ASR result with an id and display text, and derives display fields from that result.
 */
package top.valvarex.timemachine.app.ui

import top.valvarex.timemachine.app.model.ASRResult

data class UIAudioDetail(
    val id: Int,
    val original: ASRResult,
    val displayText: String,
) {
    val formattedTime: String
        get() {
            // Adds stMs to startTime as epoch milliseconds, then formats in Shanghai time whatever
            // the device zone.
            val date = java.util.Date(original.startTime + original.stMs)
            val format = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
            format.timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
            return format.format(date)
        }

    val speakerLabel: String?
        get() = original.getSpeakerLabel()

    val hasNoEndTime: Boolean
        get() = original.etMs == 0
}
