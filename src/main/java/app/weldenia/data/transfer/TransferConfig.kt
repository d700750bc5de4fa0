package app.weldenia.data.transfer

import app.weldenia.data.playlist.PlaylistSource
import app.weldenia.data.playlist.RecentEntry
import kotlinx.serialization.Serializable

/** Configuration locale envoyée d'un appareil à l'autre (JSON). */
@Serializable
data class TransferConfig(
    val sources: List<PlaylistSource>,
    val favorites: List<String>,
    val recents: List<RecentEntry>,
    val refreshDays: Int,
    val maxItems: Int,
)
