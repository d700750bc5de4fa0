/*
 * Maps a license load from the repository onto Compose state: Ready (online or offline) when the
 * license allows play, Expired when it does not, and Error with the repository's message when
 * nothing loads. Construction starts the first check.
 */
package app.weldenia.ui.gate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.data.license.LicenseRepository
import kotlinx.coroutines.launch

class GateViewModel(private val repo: LicenseRepository) : ViewModel() {

  sealed interface UiState {
    data object Loading : UiState
    data class Ready(val offline: Boolean) : UiState
    data object Expired : UiState
    data class Error(val message: String) : UiState
  }

  var ui: UiState by mutableStateOf(UiState.Loading)
    private set

  init { check() }

  fun check() {
    viewModelScope.launch {
      // A repeated check shows Loading again until the new result replaces it.
      ui = UiState.Loading
      ui = when (val r = repo.load()) {
        is LicenseRepository.LoadResult.Online -> if (r.state.canPlay) UiState.Ready(offline = false) else UiState.Expired
        is LicenseRepository.LoadResult.Offline -> if (r.state.canPlay) UiState.Ready(offline = true) else UiState.Expired
        is LicenseRepository.LoadResult.Unavailable -> UiState.Error(r.message)
      }
    }
  }
}
