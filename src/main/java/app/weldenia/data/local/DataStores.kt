package app.weldenia.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one store per process; two for "weldenia" would fail.
 */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "weldenia")
