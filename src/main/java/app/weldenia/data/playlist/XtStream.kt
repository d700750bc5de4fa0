package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/**
 * A live or VOD stream of get_live_streams / get_vod_streams. Property names serve as JSON keys.
 */
@Serializable
data class XtStream(
    val stream_id: Int = 0,
    val name: String = "",
    val stream_icon: String? = null,
    val category_id: String = "",
    val epg_channel_id: String? = null,
    val container_extension: String? = null,
)
