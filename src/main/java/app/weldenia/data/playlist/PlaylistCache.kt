package app.weldenia.data.playlist

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import app.weldenia.data.local.SettingsStore
import app.weldenia.data.local.appDataStore
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Keeps the most recently downloaded playlist of each source on disk and
 * tracks when it was written, so it is only downloaded again once expired.
 */
class PlaylistCache( private val context: Context, private val settings: SettingsStore) {

    /** Local file a source's playlist is cached in. */
    fun fileFor(sourceId: String): File {
        // The directory is created on every call, so writeFrom can open the file directly.
        val dir = File(context.filesDir, "playlists").apply { mkdirs() }
        return File(dir, "$sourceId.m3u")
    }

    private fun tsKey(sourceId: String) = longPreferencesKey("pl_ts_$sourceId")

    /**
     * Returns the cached playlist file only if a usable cache entry exists and
     * has not expired. Returns null when nothing is cached or the cache is too
     * old, meaning the caller should download a fresh copy.
     */
    suspend fun freshFile(sourceId: String): File? {
        val file = fileFor(sourceId)
        // An empty file is treated as missing.
        if (!file.exists() || file.length() == 0L) return null
        // A file with no recorded time counts as not cached.
        val fetchedAt = context.appDataStore.data.first()[tsKey(sourceId)] ?: return null
        val days = settings.getRefreshDays()
        // A setting of zero or less means the cache never expires. For example, 7 days gives
        // 604,800,000 ms.
        if (days > 0 && System.currentTimeMillis() - fetchedAt > days * DAY_MS) return null
        return file
    }

    /** Streams a freshly downloaded playlist to disk and records the time. */
    suspend fun writeFrom(sourceId: String, input: InputStream) {
        // The blocking copy runs on the IO dispatcher, into a side file that replaces the cached
        // one only once complete, so a broken download leaves the previous playlist whole.
        withContext(Dispatchers.IO) {
            val file = fileFor(sourceId)
            val part = File(file.path + ".part")
            FileOutputStream(part).use { out ->
                input.copyTo(out, 65536)
            }
            part.renameTo(file)
        }
        // The timestamp is only updated after the copy finishes without throwing, so a failed
        // download does not reset the expiry.
        context.appDataStore.edit { it[tsKey(sourceId)] = System.currentTimeMillis() }
    }

    /** When the cached playlist for a source was last refreshed, or null. */
    suspend fun lastUpdated(sourceId: String): Long? =
        context.appDataStore.data.first()[tsKey(sourceId)]

    private companion object {
        const val DAY_MS = 86_400_000L
    }
}
