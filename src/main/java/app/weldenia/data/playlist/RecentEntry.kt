package app.weldenia.data.playlist

import kotlinx.serialization.Serializable

/**
 * Recently-watched entry. Stores [category] as a string, which [toChannel]
 * maps back to a [Category].
 */
@Serializable
data class RecentEntry(
    val url: String,
    val name: String,
    val logo: String? = null,
    val group: String? = null,
    val category: String = Category.LIVE.name,
    val count: Int = 1,
    val lastSeen: Long = 0L,
) {
    // Unknown category names fall back to LIVE
    fun toChannel() = Channel(
        name = name,
        url = url,
        logoUrl = logo,
        group = group,
        category = runCatching { Category.valueOf(category) }.getOrDefault(Category.LIVE),
    )
}
