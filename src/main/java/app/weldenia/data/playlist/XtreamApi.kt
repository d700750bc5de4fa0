/*
 * Builds Xtream Codes request URLs from credentials and an action name, fetches them over OkHttp
 * on the IO dispatcher, and decodes the JSON into typed lists or records. Each JSON method goes
 * api, then fetch, then the shared decoder. fetch throws on a non-2xx status, and only shortEpg
 * turns failures into an empty list. The stream URL builders make no network call.
 */
package app.weldenia.data.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Thin Xtream Codes JSON + stream-URL client.
 *
 * Endpoints (on `<base>/player_api.php?username=U&password=P&action=…`):
 *   get_live_categories, get_live_streams
 *   get_vod_categories, get_vod_streams
 *   get_series_categories, get_series
 *   get_series_info&series_id=N
 *   get_short_epg&stream_id=N&limit=M   (base64 titles)
 * Stream URLs:
 *   live  <base>/live/U/P/<id>.ts
 *   vod   <base>/movie/U/P/<id>.<ext>
 *   eps   <base>/series/U/P/<episodeId>.<ext>
 */
class XtreamApi(private val client: OkHttpClient, private val userAgent: String) {

    /**
     * Unknown fields are skipped, and coerceInputValues swaps nulls in non-nullable fields that
     * have defaults for those defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    suspend fun liveCategories(c: XtreamCreds) = getList<List<XtCategory>>(api(c, "get_live_categories"))
    suspend fun liveStreams(c: XtreamCreds) = getList<List<XtStream>>(api(c, "get_live_streams"))
    suspend fun vodCategories(c: XtreamCreds) = getList<List<XtCategory>>(api(c, "get_vod_categories"))
    suspend fun vodStreams(c: XtreamCreds) = getList<List<XtStream>>(api(c, "get_vod_streams"))
    suspend fun seriesCategories(c: XtreamCreds) = getList<List<XtCategory>>(api(c, "get_series_categories"))
    suspend fun seriesList(c: XtreamCreds) = getList<List<XtSeries>>(api(c, "get_series"))
    /**
     * Decodes one object rather than a list; series_id is appended after the action parameter.
     */
    suspend fun seriesInfo(c: XtreamCreds, seriesId: Int): XtSeriesInfo =
        json.decodeFromString(XtSeriesInfo.serializer(), fetch(api(c, "get_series_info") + "&series_id=$seriesId"))

    suspend fun shortEpg(c: XtreamCreds, streamId: Int, limit: Int = 2): List<XtEpgListing> =
        runCatching {
            json.decodeFromString(XtEpgResponse.serializer(),
                fetch(api(c, "get_short_epg") + "&stream_id=$streamId&limit=$limit")).epg_listings
        }.getOrDefault(emptyList())

    fun liveUrl(c: XtreamCreds, streamId: Int): String =
        "${c.base}/live/${c.username}/${c.password}/$streamId.ts"
    /**
     * A null extension falls back to mp4, e.g. id 7 gives <base>/movie/U/P/7.mp4.
     */
    fun vodUrl(c: XtreamCreds, streamId: Int, ext: String?): String =
        "${c.base}/movie/${c.username}/${c.password}/$streamId.${ext ?: "mp4"}"
    fun episodeUrl(c: XtreamCreds, episodeId: String, ext: String?): String =
        "${c.base}/series/${c.username}/${c.password}/$episodeId.${ext ?: "mp4"}"

    /** Base64-encoded UTF-8 → plain text (Xtream EPG titles are base64). */
    fun decodeEpgTitle(b64: String): String = runCatching {
        // On invalid base64 the input string is returned unchanged.
        String(android.util.Base64.decode(b64, android.util.Base64.DEFAULT), Charsets.UTF_8)
    }.getOrDefault(b64)

    private fun api(c: XtreamCreds, action: String): String {
        // Form-encoded so characters like & cannot split the query, e.g. a space becomes +.
        val u = URLEncoder.encode(c.username, "UTF-8"); val p = URLEncoder.encode(c.password, "UTF-8")
        return "${c.base}/player_api.php?username=$u&password=$p&action=$action"
    }

    /**
     * inline with reified T lets the serializer for the full list type be resolved at each call
     * site.
     */
    private suspend inline fun <reified T> getList(url: String): T =
        json.decodeFromString(json.serializersModule.serializer<T>(), fetch(url))

    private suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url)
            .header("User-Agent", userAgent).header("Accept", "application/json").build()
        // use closes the response even when the status check throws.
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("Xtream HTTP ${r.code}")
            // A missing body becomes an empty string, which the decoder then rejects.
            r.body?.string().orEmpty()
        }
    }
}
