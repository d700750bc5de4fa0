/*
 * Keeps recordings in the app DataStore. Readers decode the stored JSON on each emission or
 * one-off read. Upsert, updateStatus and remove each pass a list transform to save, which applies
 * it inside one DataStore edit.
 */
package app.weldenia.data.dvr

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.weldenia.data.local.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists [Recording]s as a JSON list under a single key in the app DataStore.
 * Writes replace entries by id.
 */
class RecordingStore(private val context: Context) {

    val recordings: Flow<List<Recording>> =
        context.appDataStore.data.map { decode(it[KEY]) }

    suspend fun all(): List<Recording> =
        decode(context.appDataStore.data.first()[KEY])

    suspend fun get(id: String): Recording? = all().firstOrNull { it.id == id }

    suspend fun upsert(recording: Recording) {
        // Drops any entry with the same id and appends the new one, so a replaced recording moves
        // to the end of the list.
        save { list -> list.filterNot { it.id == recording.id } + recording }
    }

    suspend fun updateStatus(id: String, status: RecordingStatus) {
        // Stores the enum's name string; an unknown id leaves the list unchanged but it is still
        // rewritten.
        save { list -> list.map { if (it.id == id) it.copy(status = status.name) else it } }
    }

    suspend fun remove(id: String) {
        save { list -> list.filterNot { it.id == id } }
    }

    /**
     * The list is read and rewritten inside one edit, so concurrent updates don't overwrite each
     * other.
     */
    private suspend fun save(update: (List<Recording>) -> List<Recording>) {
        context.appDataStore.edit {
            it[KEY] = json.encodeToString(ListSerializer(Recording.serializer()), update(decode(it[KEY])))
        }
    }

    private fun decode(raw: String?): List<Recording> {
        if (raw == null) return emptyList()
        // Unparseable JSON reads as empty, so the next save replaces it with only the updated
        // list.
        return runCatching { json.decodeFromString(ListSerializer(Recording.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    private companion object {
        val KEY = stringPreferencesKey("recordings")
        /**
         * Lets entries that carry fields absent from Recording still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
