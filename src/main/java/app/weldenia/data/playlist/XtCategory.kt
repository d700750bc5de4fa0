/*
 * Serializable category record pairing an id with a display name.
 */
package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class XtCategory(
    val category_id: String = "",
    val category_name: String = "",
)
