package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/** One EPG entry; [title] is base64, start and end are the provider's "yyyy-MM-dd HH:mm:ss". */
@Serializable
data class XtEpgListing(
    val title: String = "",
    val start: String = "",
    val end: String = "",
)
