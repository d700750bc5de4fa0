package app.weldenia.data.playlist

/** Une entrée jouable (ou une série à ouvrir) d'une playlist M3U ou Xtream. */
data class Channel(
    val name: String,
    val url: String,
    val logoUrl: String? = null,
    val group: String? = null,
    val category: Category,
    val streamId: Int? = null,
    val epgChannelId: String? = null,
    val seriesId: Int? = null,
)
