/*
 * Serializable description of one capture of a channel's url between two millisecond times into a
 * file, keeping status as plain text.
 */
package app.weldenia.data.dvr

import kotlinx.serialization.Serializable

@Serializable
data class Recording(
    val id: String,
    val channelName: String,
    val url: String,
    val startMillis: Long,
    val endMillis: Long,
    val filePath: String,
    val status: String = RecordingStatus.SCHEDULED.name,
) {
    /**
     * Unknown status text falls back to SCHEDULED instead of throwing, so "PAUSED" reads as
     * SCHEDULED.
     */
    val statusEnum: RecordingStatus get() = runCatching { RecordingStatus.valueOf(status) }.getOrDefault(RecordingStatus.SCHEDULED)
}
