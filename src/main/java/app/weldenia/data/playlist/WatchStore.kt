package app.weldenia.data.playlist

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.weldenia.data.local.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists favorites (by stream URL) and a small "recently watched" history.
 *
 * The watch history collects every channel you open, so it is bounded to
 * [MAX_RECENT] entries. When a new entry is recorded, the history is sorted by
 * `lastSeen` and the oldest entries beyond the cap are dropped — see [recordWatch].
 */
class WatchStore(private val context: Context) {

    val favorites: Flow<Set<String>> =
        context.appDataStore.data.map { it[FAVORITES] ?: emptySet() }

    suspend fun getFavorites(): Set<String> =
        context.appDataStore.data.first()[FAVORITES] ?: emptySet()

    suspend fun toggleFavorite(url: String) {
        context.appDataStore.edit { prefs ->
            val cur = prefs[FAVORITES] ?: emptySet()
            // Reading and writing inside one edit block makes the toggle a single transaction.
            prefs[FAVORITES] = if (url in cur) cur - url else cur + url
        }
    }

    suspend fun setFavorites(urls: Set<String>) {
        // Replaces the whole set rather than merging into it.
        context.appDataStore.edit { it[FAVORITES] = urls }
    }

    /**
     * Records (or refreshes) a channel in watch history. An already-known stream
     * has its [RecentEntry.count] bumped and [RecentEntry.lastSeen] refreshed. A
     * new stream is added with a count of 1. The result is sorted most-recent-first
     * and trimmed to [MAX_RECENT] before being written back.
     */
    suspend fun recordWatch(channel: Channel) {
        val now = System.currentTimeMillis()
        val list = readRecent().toMutableList()
        val i = list.indexOfFirst { it.url == channel.url }
        // A known stream keeps its stored name, logo, group and category; only count and lastSeen
        // change.
        val entry = if (i >= 0) list[i].copy(count = list[i].count + 1, lastSeen = now)
            else RecentEntry(
                url = channel.url,
                name = channel.name,
                logo = channel.logoUrl,
                group = channel.group,
                category = channel.category.name,
                count = 1,
                lastSeen = now,
            )
        // Removing the old entry keeps each URL in the list once; where the new entry lands does
        // not matter because the sort below sets the order.
        if (i >= 0) list.removeAt(i)
        list.add(entry)
        // trim: drop entries beyond MAX (keep most recent by lastSeen)
        val trimmed: List<RecentEntry> = list.sortedByDescending { it.lastSeen }.take(MAX_RECENT)
        context.appDataStore.edit { it[RECENT] = json.encodeToString(trimmed) }
    }

    /**
     * The recent-history list with **frequently-re-watched channels boosted to the
     * top**.
     *
     * The final order is:
     *
     * 1. **Zone 1 — the 3 most-recent** (by `lastSeen`, descending), always first.
     * 2. **Zone 2 — everything else**, sorted by `count` descending, ties broken
     *    by `lastSeen` descending.
     *
     * [recordWatch] keeps at most [MAX_RECENT] entries, so "the rest" is bounded.
     */
    suspend fun getRecent(): List<Channel> {
        val sorted: List<RecentEntry> = readRecent().sortedByDescending { it.lastSeen }
        // With fewer than 3 entries all of them are pinned and rest is empty; with 20, 3 are
        // pinned and 17 are ranked by count.
        val pinned: List<RecentEntry> = sorted.take(3)
        val rest: List<RecentEntry> = sorted
            .drop(3)
            .sortedWith(compareByDescending<RecentEntry> { it.count }.thenByDescending { it.lastSeen })
        return (pinned + rest).map { it.toChannel() }
    }

    /** Reads the raw [RecentEntry] history 1:1 — backup export sends this. */
    suspend fun exportRecents(): List<RecentEntry> = readRecent()

    /** Replaces the watch history 1:1 — backup restore writes this. */
    suspend fun importRecents(entries: List<RecentEntry>) {
        // More than MAX_RECENT entries keeps the 20 newest by lastSeen; duplicate URLs are not
        // merged.
        val trimmed = entries.sortedByDescending { it.lastSeen }.take(MAX_RECENT)
        context.appDataStore.edit { it[RECENT] = json.encodeToString(trimmed) }
    }

    private suspend fun readRecent(): List<RecentEntry> {
        val raw = context.appDataStore.data.first()[RECENT] ?: return emptyList()
        // Unreadable or undecodable JSON yields an empty history instead of throwing, and the next
        // recordWatch then overwrites the stored value.
        return runCatching { json.decodeFromString<List<RecentEntry>>(raw) }.getOrDefault(emptyList())
    }

    companion object {
        const val MAX_RECENT = 20 // max history entries kept
        val FAVORITES = stringSetPreferencesKey("favorites")
        val RECENT = stringPreferencesKey("recent")
        /**
         * Unknown fields in stored JSON are ignored, so extra keys do not cause a failed read.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
