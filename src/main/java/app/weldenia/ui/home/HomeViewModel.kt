package app.weldenia.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.data.license.LicenseRepository
import app.weldenia.data.license.LicenseState
import app.weldenia.data.license.NetErrors
import app.weldenia.data.local.SettingsStore
import app.weldenia.data.playlist.PlaylistRepository
import app.weldenia.data.playlist.PlaylistSource
import app.weldenia.data.transfer.TransferRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * ViewModel du tableau de bord : gère les configurations playlists (M3U direct ou Xtream
 * Codes), expose l'état de la licence et la disponibilité hors-ligne, les réglages de
 * rafraîchissement et le transfert de configuration entre appareils.
 */
class HomeViewModel(
    private val repo: PlaylistRepository,
    licenseRepo: LicenseRepository,
    private val settings: SettingsStore,
    private val transfer: TransferRepository,
) : ViewModel() {

    var sources by mutableStateOf<List<PlaylistSource>>(emptyList())
        private set

    val licenseState: StateFlow<LicenseState?> = licenseRepo.state
    val offline: StateFlow<Boolean> = licenseRepo.offline
    val refreshDays: Flow<Int> = settings.refreshDays
    val maxItems: Flow<Int> = settings.maxItems

    /** Réglage de l'intervalle de rafraîchissement auto des playlists, en jours. */
    fun setRefreshDays(days: Int) {
        viewModelScope.launch { settings.setRefreshDays(days) }
    }

    /** Réglage du plafond d'items importés. */
    fun setMaxItems(max: Int) {
        viewModelScope.launch { settings.setMaxItems(max) }
    }

    /* --- Transfert de configuration entre appareils via un code --- */
    var transferBusy by mutableStateOf(false); private set
    var transferCode by mutableStateOf<String?>(null); private set
    var transferMessage by mutableStateOf<String?>(null); private set
    var transferError by mutableStateOf<String?>(null); private set

    /** Crée un transfert (export des réglages) et expose le code obtenu. */
    fun generateTransferCode() {
        viewModelScope.launch {
            // Clears the previous outcome but keeps transferCode, so an earlier code stays
            // visible.
            transferBusy = true; transferError = null; transferMessage = null
            runCatching { transfer.createTransfer() }
                .onSuccess { transferCode = it }
                .onFailure { transferError = NetErrors.friendly(it) }
            // Reached after both success and failure, because runCatching holds the exception.
            transferBusy = false
        }
    }

    /** Récupère un transfert depuis son code, l'applique, puis rafraîchit l'écran. */
    fun importTransfer(code: String) {
        viewModelScope.launch {
            transferBusy = true; transferError = null; transferMessage = null
            // An HTTP 404 is reported as an invalid or expired code, and any other failure goes
            // through NetErrors.friendly.
            runCatching { transfer.importTransfer(code) }
                .onSuccess { result ->
                    load() // recharge les sources après l'import
                    // load() only launches another coroutine, so this message can appear before
                    // the reloaded sources do. A message from the server takes precedence over the
                    // default text.
                    transferMessage = result.message
                        ?: if (result.licenseTransferred) "Licence et configuration importées."
                        else "Configuration importée."
                }
                .onFailure { transferError = if (it is HttpException && it.code() == 404) "Code invalide ou expiré." else NetErrors.friendly(it) }
            transferBusy = false
        }
    }

    /**
     * Puts every transfer field back to its starting value.
     */
    fun resetTransfer() { transferBusy = false; transferCode = null; transferMessage = null; transferError = null }

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Replaces the whole list, so Compose sees the new value.
            sources = repo.getSources()
        }
    }

    fun addM3u(name: String, url: String) {
        viewModelScope.launch {
            // A blank or whitespace-only name becomes "Playlist". The reload runs only after the
            // add has returned.
            repo.addM3u(name.ifBlank { "Playlist" }, url)
            load()
        }
    }

    fun addXtream(name: String, host: String, user: String, pass: String) {
        viewModelScope.launch {
            // A blank name becomes "Xtream".
            repo.addXtream(name.ifBlank { "Xtream" }, host, user, pass)
            load()
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            repo.removeSource(id)
            load()
        }
    }
}
