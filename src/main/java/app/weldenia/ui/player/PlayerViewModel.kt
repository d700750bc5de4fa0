package app.weldenia.ui.player

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.data.playlist.EpgProgramme
import app.weldenia.data.playlist.PlaylistRepository
import kotlinx.coroutines.launch

class PlayerViewModel(repo: PlaylistRepository, sourceId: String?, streamId: Int?) : ViewModel() {
    private val nowState = mutableStateOf<EpgProgramme?>(null)
    private val nextState = mutableStateOf<EpgProgramme?>(null)

    init {
        // The EPG lookup needs both ids. If either is null, now and next stay null.
        if (sourceId != null && streamId != null) {
            viewModelScope.launch {
                val list = repo.epgNowNext(sourceId, streamId)
                // The first entry is taken as the current programme and the second as the next
                // one. getOrNull leaves both null on an empty or one-item list.
                now = list.getOrNull(0)
                next = list.getOrNull(1)
            }
        }
    }

    var now: EpgProgramme?
        get() = nowState.value
        private set(value) { nowState.value = value }

    var next: EpgProgramme?
        get() = nextState.value
        private set(value) { nextState.value = value }
}
