package app.weldenia.data.device

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import app.weldenia.data.local.appDataStore

import java.util.UUID

import kotlinx.coroutines.flow.first

/**
 * Persists the per-install UUID (used in the fingerprint hash seed) and the device_id
 * in the app DataStore.
 */
class DeviceStore(private val context: Context) {

    private companion object {
        /**
         * These key names are persisted. Renaming KEY_INSTALL_UUID would create a new UUID and
         * change the fingerprint.
         */
        val KEY_INSTALL_UUID = stringPreferencesKey("install_uuid")
        val KEY_DEVICE_ID = stringPreferencesKey("device_id")
    }

    /** Returns the stable per-install UUID, generating and persisting one on first call. */
    suspend fun getOrCreateInstallUuid(): String {
        val existing = context.appDataStore.data.first()[KEY_INSTALL_UUID]
        // Once stored, the UUID is reused until app data is cleared.
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        context.appDataStore.edit { it[KEY_INSTALL_UUID] = fresh }
        return fresh
    }

    /**
     * This returns null until setDeviceId has been called.
     */
    suspend fun getDeviceId(): String? = context.appDataStore.data.first()[KEY_DEVICE_ID]

    suspend fun setDeviceId(deviceId: String) {
        context.appDataStore.edit { it[KEY_DEVICE_ID] = deviceId }
    }
}
