package app.weldenia.data.playlist

import app.weldenia.data.local.SettingsStore
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request

class PlaylistRepository(
    private val store: PlaylistStore,
    private val cache: PlaylistCache,
    private val settings: SettingsStore,
) {
    /** Nombre d'entrées parsées/récupérées durant le chargement (pour la progression). */
    private val _loadProgress = MutableStateFlow(0)
    val loadProgress: StateFlow<Int> = _loadProgress.asStateFlow()

    // Client HTTP : timeouts généreux, suit les redirections, et accepte la plupart
    // des configurations TLS ainsi que le HTTP en clair.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .connectionSpecs(
            listOf(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT,     // autorise http:// en clair
            )
        )
        .build()

    // On se présente comme un player classique.
    private val userAgent = "Weldenia/1.0 (Android) VLC/3.0.20"

    /** Cache mémoire des chaînes parsées (par source). */
    private val channelCache = mutableMapOf<String, List<Channel>>()

    private val xtream = XtreamApi(http, userAgent)
    /** Cache mémoire des contenus Xtream déjà chargés (par source + catégorie). */
    private val xtreamCache = mutableMapOf<String, List<Channel>>()

    /** True si la source est une playlist Xtream (API) — détectable à l'URL, sans réseau. */
    fun isXtreamApi(source: PlaylistSource): Boolean = XtreamCreds.fromM3uUrl(source.url) != null

    suspend fun getSources(): List<PlaylistSource> = store.getSources()

    suspend fun addM3u(name: String, url: String): PlaylistSource {
        // The URL is trimmed so that pasted whitespace does not reach the request builder.
        val source = PlaylistSource(UUID.randomUUID().toString(), name, "m3u", url.trim())
        store.addSource(source)
        return source
    }

    suspend fun addXtream(name: String, host: String, user: String, pass: String): PlaylistSource {
        // The credentials are encoded into the M3U URL. XtreamCreds.fromM3uUrl later reads them
        // back from it, which is also how isXtreamApi detects these sources.
        val m3uUrl = XtreamUrlBuilder.buildM3uUrl(host, user, pass)
        val source = PlaylistSource(UUID.randomUUID().toString(), name, "xtream", m3uUrl)
        store.addSource(source)
        return source
    }

    /** Supprime la playlist et son cache mémoire. */
    suspend fun removeSource(id: String) {
        channelCache.remove(id)
        store.removeSource(id)
    }

    suspend fun findSource(id: String): PlaylistSource? =
        store.getSources().firstOrNull { it.id == id }

    /**
     * Charge les chaînes d'une playlist.
     * - Essaie d'abord le cache (mémoire, puis disque si frais).
     * - Sinon télécharge en streaming vers le fichier de cache, puis parse le fichier.
     */
    suspend fun loadChannels(source: PlaylistSource, forceReload: Boolean = false): List<Channel> =
        withContext(Dispatchers.Default) {
            // forceReload skips both the memory cache and the fresh disk copy, so it always goes
            // to the network.
            if (!forceReload) {
                channelCache[source.id]?.let { return@withContext it }
                // freshFile only returns a file when the disk copy is still fresh. Otherwise the
                // code falls through to a new download.
                cache.freshFile(source.id)?.let { file ->
                    return@withContext parseFile(file).also { channelCache[source.id] = it }
                }
            }

            // Téléchargement en streaming (sur le pool IO) vers le fichier de cache.
            withContext(Dispatchers.IO) {
                // This User-Agent is sent on every playlist request, and XtreamApi is given the
                // same one.
                val request = Request.Builder()
                    .url(source.url)
                    .header("User-Agent", userAgent)
                    .header("Accept", "*/*")
                    .build()
                // use closes the response even when error() throws, so a failed request does not
                // hold a pooled connection.
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // This throws with a readable message chosen by HTTP code. The cache file
                        // is not written in that case.
                        error(httpErrorMessage(response.code))
                    }
                    val body = response.body ?: error("Réponse vide du serveur.")
                    cache.writeFrom(source.id, body.byteStream())
                }
            }
            // The body is parsed from the cache file rather than in memory, so a large playlist
            // never has to fit in RAM before parsing.
            parseFile(cache.fileFor(source.id)).also { channelCache[source.id] = it }
        }

    /** Parse un fichier M3U en streaming (mémoire bornée). */
    private suspend fun parseFile(file: File): List<Channel> {
        // At most maxItems entries are kept from the file.
        val maxItems = settings.getMaxItems()
        // Progress restarts at 0 for every parse, so observers see a fresh count each load.
        _loadProgress.value = 0
        return file.bufferedReader().useLines { lines ->
            M3uParser.parse(lines, maxItems) { n -> _loadProgress.value = n }
        }
    }

    /** Charge le contenu d'une playlist Xtream (par catégorie Live/Film/Série). */
    suspend fun loadXtream(source: PlaylistSource, category: Category, forceReload: Boolean = false): List<Channel> =
        withContext(Dispatchers.Default) {
            val creds = XtreamCreds.fromM3uUrl(source.url)
                ?: error("Identifiants serveur introuvables.")
            // Each source and category is cached separately, for example "abc:LIVE" and
            // "abc:MOVIE".
            val key = "${source.id}:$category"
            if (!forceReload) {
                xtreamCache[key]?.let { return@withContext it }
            }

            val channels: List<Channel> = when (category) {
                Category.LIVE -> {
                    // Streams whose category_id has no match in this map are grouped under
                    // "Autres".
                    val cats = xtream.liveCategories(creds).associate { it.category_id to it.category_name }
                    xtream.liveStreams(creds).map { s ->
                        Channel(
                            name = s.name,
                            url = xtream.liveUrl(creds, s.stream_id),
                            logoUrl = s.stream_icon,
                            group = cats[s.category_id] ?: "Autres",
                            category = Category.LIVE,
                            streamId = s.stream_id,
                            epgChannelId = s.epg_channel_id,
                        )
                    }
                }
                Category.MOVIE -> {
                    val cats = xtream.vodCategories(creds).associate { it.category_id to it.category_name }
                    xtream.vodStreams(creds).map { s ->
                        Channel(
                            name = s.name,
                            url = xtream.vodUrl(creds, s.stream_id, s.container_extension),
                            logoUrl = s.stream_icon,
                            group = cats[s.category_id] ?: "Autres",
                            category = Category.MOVIE,
                        )
                    }
                }
                Category.SERIES -> {
                    val cats = xtream.seriesCategories(creds).associate { it.category_id to it.category_name }
                    // Pas d'URL directe : les épisodes sont récupérés à la demande via loadEpisodes().
                    xtream.seriesList(creds).map { sr ->
                        Channel(
                            name = sr.name,
                            url = "",
                            logoUrl = sr.cover,
                            group = cats[sr.category_id] ?: "Autres",
                            category = Category.SERIES,
                            seriesId = sr.series_id,
                        )
                    }
                }
            }
            // Xtream data arrives in one response, so progress jumps straight to the final count.
            _loadProgress.value = channels.size
            xtreamCache[key] = channels
            channels
        }

    /** Charge les épisodes d'une série, triés par saison. */
    suspend fun loadEpisodes(source: PlaylistSource, seriesId: Int): List<Channel> =
        withContext(Dispatchers.Default) {
            val creds = XtreamCreds.fromM3uUrl(source.url)
                ?: error("Identifiants serveur introuvables.")
            val info = xtream.seriesInfo(creds, seriesId)
            // Seasons are ordered by their key read as a number, so "2" comes before "10". A key
            // that is not a number sorts as season 0; keys of the same number follow by their
            // text, so none is merged away. Episodes keep their order within each season.
            info.episodes
                .toSortedMap(compareBy<String> { it.toIntOrNull() ?: 0 }.thenBy { it })
                .values
                .flatten()
                .map { ep ->
                    Channel(
                        name = ep.title.ifBlank { "Épisode" },
                        url = xtream.episodeUrl(creds, ep.id, ep.container_extension),
                        category = Category.SERIES,
                    )
                }
        }

    /** Programme en cours d'une chaîne (Xtream, EPG court). */
    suspend fun epgNow(source: PlaylistSource, streamId: Int): String? {
        // A plain M3U source has no Xtream credentials, so it has no EPG and the result is null.
        val creds = XtreamCreds.fromM3uUrl(source.url) ?: return null
        return xtream.shortEpg(creds, streamId, 1).firstOrNull()?.let { xtream.decodeEpgTitle(it.title) }
    }

    /** Programme en cours + suivant d'une chaîne Xtream. */
    suspend fun epgNowNext(sourceId: String, streamId: Int): List<EpgProgramme> =
        withContext(Dispatchers.IO) {
            val source = findSource(sourceId) ?: return@withContext emptyList()
            val creds = XtreamCreds.fromM3uUrl(source.url) ?: return@withContext emptyList()
            // Any failure while fetching or decoding the EPG yields an empty list instead of an
            // exception. An unknown source or a non-Xtream URL also yields an empty list.
            runCatching {
                // A limit of 2 asks for the current and the next programme.
                xtream.shortEpg(creds, streamId, 2).map {
                    EpgProgramme(
                        title = xtream.decodeEpgTitle(it.title),
                        start = it.start,
                        end = it.end,
                    )
                }
            }.getOrElse { emptyList() }
        }

    suspend fun lastUpdated(sourceId: String): Long? = cache.lastUpdated(sourceId)

    /** Message d'erreur lisible à partir d'un code HTTP. */
    private fun httpErrorMessage(code: Int): String = when (code) {
        401, 403 -> "Accès refusé ($code). Vérifie tes identifiants ou ton abonnement (il peut être expiré)."
        404 -> "Playlist introuvable ($code). Vérifie l'URL."
        // 407 and 511 mean a proxy or a captive portal wants authentication, not the playlist
        // server.
        407, 511 -> "Le réseau exige une authentification ($code). Tu es peut-être derrière un portail Wi\u2011Fi ou un proxy : connecte-toi au réseau, ou essaie en données mobiles / sur un autre réseau."
        429 -> "Trop de requêtes ($code). Patiente un instant puis réessaie."
        in 500..599 -> "Le serveur du fournisseur rencontre une erreur ($code). Réessaie plus tard."
        else -> "Le serveur a renvoyé le code $code."
    }
}
