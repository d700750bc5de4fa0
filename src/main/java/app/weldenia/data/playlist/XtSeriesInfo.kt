package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/** get_series_info: episodes keyed by season number ("1", "2", …). */
@Serializable
data class XtSeriesInfo(
    val episodes: Map<String, List<XtEpisode>> = emptyMap(),
)
