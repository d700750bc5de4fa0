/*
 * Keeps the list of playlist sources as a single JSON string in the app's preferences DataStore,
 * so every read decodes the whole list and every write replaces it. Adding and removing read the
 * current list, change it in memory, save it back and return the saved list.
 */
package app.weldenia.data.playlist

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.weldenia.data.local.appDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PlaylistStore(private val context: Context) {

    suspend fun getSources(): List<PlaylistSource> {
        // A missing key means nothing has been saved yet, so an empty list is returned.
        val raw = context.appDataStore.data.first()[KEY_SOURCES] ?: return emptyList()
        // Stored text that fails to decode also gives an empty list, and the next save then
        // overwrites it.
        return runCatching {
            json.decodeFromString(ListSerializer(PlaylistSource.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    suspend fun saveSources(sources: List<PlaylistSource>) {
        val raw = json.encodeToString(ListSerializer(PlaylistSource.serializer()), sources)
        context.appDataStore.edit { it[KEY_SOURCES] = raw }
    }

    suspend fun addSource(source: PlaylistSource): List<PlaylistSource> {
        // Any entry with the same id is dropped and the new one is appended, so replacing a source
        // moves it to the end.
        val updated = getSources().filterNot { it.id == source.id } + source
        saveSources(updated)
        return updated
    }

    suspend fun removeSource(id: String): List<PlaylistSource> {
        val updated = getSources().filterNot { it.id == id }
        saveSources(updated)
        return updated
    }

    private companion object {
        val KEY_SOURCES = stringPreferencesKey("playlist_sources")
        /**
         * Stored entries carrying fields that PlaylistSource lacks still decode instead of
         * failing.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
