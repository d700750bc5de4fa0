package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

// A playlist source is stored as a stable id, a display name, a kind and a url.

@Serializable
data class PlaylistSource(val id: String, val name: String, val kind: String, val url: String)
