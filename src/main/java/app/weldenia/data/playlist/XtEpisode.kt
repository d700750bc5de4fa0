package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

@Serializable
data class XtEpisode(
    val id: String = "",
    val title: String = "",
    val container_extension: String? = null,
)
