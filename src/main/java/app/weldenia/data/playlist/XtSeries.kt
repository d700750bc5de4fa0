package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/** A series of get_series; its episodes come from get_series_info. */
@Serializable
data class XtSeries(
    val series_id: Int = 0,
    val name: String = "",
    val cover: String? = null,
    val category_id: String = "",
)
