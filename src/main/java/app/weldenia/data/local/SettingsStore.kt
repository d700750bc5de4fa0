/*
 * Keeps two integer settings, refresh days and an item limit, in the context's appDataStore; each
 * has a Flow that emits on every change, a suspend getter reading one snapshot, and a suspend
 * setter writing via edit.
 */
package app.weldenia.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {

    /**
     * An unset key yields DEFAULT_DAYS, so reads before any write give 7.
     */
    val refreshDays: Flow<Int> = context.appDataStore.data.map { prefs ->
        prefs[REFRESH_DAYS] ?: DEFAULT_DAYS
    }

    suspend fun getRefreshDays(): Int =
        context.appDataStore.data.first()[REFRESH_DAYS] ?: DEFAULT_DAYS

    /**
     * Stores days unchecked, including zero or negative values.
     */
    suspend fun setRefreshDays(days: Int) {
        context.appDataStore.edit { prefs ->
            prefs[REFRESH_DAYS] = days
        }
    }

    /**
     * An unset limit falls back to 0 rather than a named constant.
     */
    val maxItems: Flow<Int> = context.appDataStore.data.map { prefs ->
        prefs[MAX_ITEMS] ?: 0
    }

    suspend fun getMaxItems(): Int =
        context.appDataStore.data.first()[MAX_ITEMS] ?: 0

    suspend fun setMaxItems(max: Int) {
        context.appDataStore.edit { prefs ->
            prefs[MAX_ITEMS] = max
        }
    }

    companion object {
        private val REFRESH_DAYS = intPreferencesKey("refresh_days")
        private val MAX_ITEMS = intPreferencesKey("max_items")
        const val DEFAULT_DAYS = 7
    }
}
