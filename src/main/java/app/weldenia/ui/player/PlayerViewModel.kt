/*
 * Loads the current and following EPG programmes for one stream into Compose-observable state,
 * once, when the view model is created.
 */
package app.weldenia.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.data.playlist.EpgProgramme
import app.weldenia.data.playlist.PlaylistRepository
import kotlinx.coroutines.launch

class PlayerViewModel(repo: PlaylistRepository, sourceId: String?, streamId: Int?) : ViewModel() {
    var now: EpgProgramme? by mutableStateOf(null); private set
    var next: EpgProgramme? by mutableStateOf(null); private set

    init {
        // Without both a source and a stream id there is no lookup, so now and next stay null.
        if (sourceId != null && streamId != null) {
            viewModelScope.launch {
                val list = repo.epgNowNext(sourceId, streamId)
                // getOrNull keeps an empty or one-entry list from throwing; with one entry, next
                // stays null.
                now = list.getOrNull(0)
                next = list.getOrNull(1)
            }
        }
    }
}
