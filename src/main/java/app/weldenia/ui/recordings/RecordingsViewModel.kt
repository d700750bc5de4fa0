/*
 * Exposes saved recordings newest first and deletes a recording from the scheduler, disk and
 * store. The list is refreshed only from the store's flow, so a deletion shows once the store
 * emits again.
 */
package app.weldenia.ui.recordings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.data.dvr.Recording
import app.weldenia.data.dvr.RecordingStore
import app.weldenia.dvr.RecordingScheduler
import java.io.File
import kotlinx.coroutines.launch

class RecordingsViewModel(private val store: RecordingStore, private val appContext: Context) : ViewModel() {
    var recordings: List<Recording> by mutableStateOf(emptyList()); private set

    init {
        viewModelScope.launch {
            // This collect runs for the view model's lifetime; each emission replaces the whole
            // list.
            store.recordings.collect { list ->
                recordings = list.sortedByDescending { it.startMillis }
            }
        }
    }

    fun delete(r: Recording) {
        viewModelScope.launch {
            // The scheduled job is cancelled before the file is deleted and the store entry
            // removed.
            RecordingScheduler.cancel(appContext, r.id)
            // runCatching keeps a file error from skipping the store removal; a false result from
            // delete is ignored too.
            runCatching { File(r.filePath).delete() }
            store.remove(r.id)
        }
    }
}
