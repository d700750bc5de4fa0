package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/** get_short_epg answer. */
@Serializable
data class XtEpgResponse(
    val epg_listings: List<XtEpgListing> = emptyList(),
)
