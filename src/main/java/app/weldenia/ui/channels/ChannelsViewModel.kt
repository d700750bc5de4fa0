/*
 * Holds the UI state for browsing one playlist source and drives its loading. Choosing or
 * switching a category resets the group and any open series, then starts a load. The load resolves
 * and caches the source, then fetches channels per category for Xtream API sources or the whole
 * playlist otherwise. It then moves the phase from Loading to Browse or Error. Favorites and load
 * progress mirror flows collected for the ViewModel's lifetime, and visibleChannels derives the
 * shown list from this state.
 */
package app.weldenia.ui.channels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.data.license.NetErrors
import app.weldenia.data.playlist.Category
import app.weldenia.data.playlist.Channel
import app.weldenia.data.playlist.PlaylistRepository
import app.weldenia.data.playlist.PlaylistSource
import app.weldenia.data.playlist.WatchStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChannelsViewModel(
    private val repo: PlaylistRepository,
    private val watch: WatchStore,
    private val sourceId: String,
) : ViewModel() {

    /**
     * The screen's step: Pick is the mode chooser, Loading shows progress, Browse shows the list,
     * and Error carries the text to display.
     */
    sealed interface Phase {
        data object Pick : Phase
        data object Loading : Phase
        data object Browse : Phase
        data class Error(val message: String) : Phase
    }

    /**
     * Every property here is Compose state, so writes from the coroutines below recompose whatever
     * reads them.
     */
    var phase: Phase by mutableStateOf(Phase.Pick); private set
    var channels: List<Channel> by mutableStateOf(emptyList()); private set
    var favorites: Set<String> by mutableStateOf(emptySet()); internal set
    var recents: List<Channel> by mutableStateOf(emptyList()); private set
    var category: Category by mutableStateOf(Category.LIVE); private set
    var group: GroupSel by mutableStateOf(GroupSel.All); private set
    var query: String by mutableStateOf(""); private set
    /** Non-null = panneau de détail d'une série. */
    var episodes: List<Channel>? by mutableStateOf(null); private set
    /** Chaînes chargées jusqu'ici (progression pendant [Phase.Loading]). */
    var loadedCount: Int by mutableStateOf(0); internal set

    private var source: PlaylistSource? = null
    private var isXtreamApi = false
    private var loadJob: Job? = null

    init {
        // Both collectors run until the ViewModel is cleared; favorites holds channel URLs,
        // matching what toggleFavorite passes.
        viewModelScope.launch { watch.favorites.collect { favorites = it } }
        viewModelScope.launch { repo.loadProgress.collect { loadedCount = it } }
    }

    fun onQueryChange(q: String) { query = q }

    /** Choix d'un mode (écran d'accueil) : charge le contenu de cette playlist. */
    fun chooseCategory(c: Category) {
        category = c
        group = GroupSel.All
        query = ""
        episodes = null
        // For a non-Xtream source the category does not change the request: loadChannels returns
        // the whole playlist and filtering happens locally.
        load(false)
    }

    /** Changement de mode en cours de navigation : remonte au sommet. */
    fun selectCategory(c: Category) { category = c; group = GroupSel.All; episodes = null; load(false) }

    fun selectGroup(g: GroupSel) {
        group = g
        // Recents are reloaded from the store on selection, so watches recorded since the last
        // load appear.
        if (g is GroupSel.Recents) viewModelScope.launch { recents = watch.getRecent() }
    }

    fun retry() = load(force = false)
    fun refresh() = load(force = true)

    /** Retour à l'écran d'accueil ; la playlist reste en cache. */
    fun backToModes() { phase = Phase.Pick; query = ""; episodes = null }

    fun closeEpisodes() { episodes = null }

    private fun load(force: Boolean) {
        // A newer load cancels the one still running, so a late answer can't replace its result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            phase = Phase.Loading
            try {
                // The source is looked up only once; later loads reuse the cached source and
                // isXtreamApi. A missing source makes error() throw an IllegalStateException,
                // whose message becomes the Error text.
                val src = source ?: repo.findSource(sourceId)
                    ?.also { s -> source = s; isXtreamApi = repo.isXtreamApi(s) }
                    ?: error("Source introuvable")
                channels = if (isXtreamApi) repo.loadXtream(src, category, force)
                else repo.loadChannels(src, force)
                recents = watch.getRecent()
                phase = Phase.Browse
            } catch (e: Exception) {
                // Cancellation is rethrown so a load replaced by a newer one ends without writing
                // an Error phase.
                if (e is CancellationException) throw e
                phase = Phase.Error((e as? IllegalStateException)?.message ?: NetErrors.friendly(e))
            }
        }
    }

    /** Série cliquée : charge ses épisodes. */
    fun openSeries(series: Channel) {
        // Does nothing before a load has resolved the source, or for a channel without a seriesId.
        val src = source ?: return
        val seriesId = series.seriesId ?: return
        viewModelScope.launch {
            phase = Phase.Loading
            try {
                // While episodes is non-null, visibleChannels shows only these episodes, until
                // closeEpisodes or a category change clears it.
                episodes = repo.loadEpisodes(src, seriesId)
                phase = Phase.Browse
            } catch (e: Exception) {
                phase = Phase.Error((e as? IllegalStateException)?.message ?: NetErrors.friendly(e))
            }
        }
    }

    fun toggleFavorite(channel: Channel) {
        viewModelScope.launch { watch.toggleFavorite(channel.url) }
    }

    fun recordWatch(channel: Channel) {
        viewModelScope.launch { watch.recordWatch(channel); recents = watch.getRecent() }
    }

    /** Catégories ayant au moins une chaîne ; en API Xtream, toutes. */
    fun categoriesPresent(): List<Category> =
        if (isXtreamApi) Category.entries
        else Category.entries.filter { c -> channels.any { it.category == c } }

    /**
     * Group names of the current category, in first-seen order without duplicates; channels with a
     * null group are skipped.
     */
    fun groups(): List<String> =
        channels.filter { it.category == category }.mapNotNull { it.group }.distinct()

    fun visibleChannels(): List<Channel> {
        episodes?.let { eps ->
            return if (query.isBlank()) eps else eps.filter { it.name.contains(query, true) }
        }
        val base = when (val g = group) {
            // Favorites match by URL across all categories, so a favorited VOD entry still appears
            // while LIVE is selected.
            GroupSel.Favorites -> channels.filter { it.url in favorites }
            GroupSel.Recents -> recents.filter { it.category == category }
            GroupSel.All -> channels.filter { it.category == category }
            is GroupSel.Named -> channels.filter { it.category == category && it.group == g.name }
        }
        // The filter is a case-insensitive substring match; a query of only spaces counts as blank
        // and shows the whole base list.
        return if (query.isBlank()) base else base.filter { it.name.contains(query, ignoreCase = true) }
    }

}
