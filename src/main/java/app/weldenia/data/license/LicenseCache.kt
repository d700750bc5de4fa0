package app.weldenia.data.license

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.weldenia.data.local.appDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Mémorisation du dernier statut d'accès. */
class LicenseCache(private val context: Context) {

    /** Stocke le dernier statut d'accès (sérialisé en JSON). */
    suspend fun put(status: AccessStatusDto) {
        context.appDataStore.edit { it[KEY] = json.encodeToString(status) }
    }

    /** Dernier statut mémorisé, ou null s'il n'y en a jamais eu (ou illisible). */
    suspend fun get(): AccessStatusDto? {
        val raw = context.appDataStore.data.first()[KEY] ?: return null
        // A stored value that fails to decode returns null instead of throwing.
        return runCatching { json.decodeFromString<AccessStatusDto>(raw) }.getOrNull()
    }

    private companion object {
        val KEY = stringPreferencesKey("license_cache")
        /**
         * Unknown keys are ignored, so stored JSON with extra fields still decodes.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
