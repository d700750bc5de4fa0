/*
 * Answers every request from a fixed JSON catalogue, with exact credential checks and a 404 for
 * anything unmatched. Unlike a real provider, every known stream path, whether live, film or
 * episode, returns the same bytes typed audio/wav, and each get_short_epg call rebuilds the
 * programme times from the current hour.
 */
package app.weldenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for an IPTV provider's server (an Xtream Codes panel), which replaces the provider a
 * playlist source points at. It serves, from the catalogue stubs/iptv-catalogue.json, on
 * 127.0.0.1 and a free port:
 * - `player_api.php?username=U&password=P&action=…`: the actions XtreamApi calls; get_short_epg
 *   lays each channel's programmes end to end from the current hour, titles in base64;
 * - `get.php?username=U&password=P…`: the M3U of the whole catalogue (live, films, episodes);
 * - `playlist.m3u?username=U&password=P`: the same M3U at a plain path (the app takes any get.php
 *   URL with credentials as an Xtream source, so this one is browsed as a plain M3U);
 * - `live/U/P/<id>.ts`, `movie/U/P/<id>.<ext>`, `series/U/P/<episodeId>.<ext>`: the bytes of
 *   stubs/iptv-media.wav.
 * Wrong credentials get 401, an unknown stream 404.
 */
class IptvProvider private constructor(private val server: HttpServer) : Closeable {
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    /** Playlists served so far (get.php and playlist.m3u). */
    val playlistDownloads = AtomicInteger()

    private val catalogue = Json.parseToJsonElement(resource("iptv-catalogue.json").decodeToString()).jsonObject
    private val media = resource("iptv-media.wav")
    private val epgTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val parts = path.trim('/').split('/')
        val reply = when {
            path in listOf("/player_api.php", "/get.php", "/playlist.m3u") ->
                if (q["username"] != USER || q["password"] != PASS) Reply(401, "text/plain", "Unauthorized".toByteArray())
                else if (path == "/player_api.php") api(q)
                else { playlistDownloads.incrementAndGet(); Reply(200, "audio/x-mpegurl", m3u().toByteArray()) }
            parts.size == 4 && parts[0] in listOf("live", "movie", "series") -> stream(parts)
            else -> null
        } ?: Reply(404, "text/plain", "Not found".toByteArray())
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun api(q: Map<String, String>): Reply? = when (q["action"]) {
        "get_live_categories" -> json(catalogue["live_categories"]!!)
        "get_vod_categories" -> json(catalogue["vod_categories"]!!)
        "get_series_categories" -> json(catalogue["series_categories"]!!)
        // The lists leave out what the catalogue keeps beside each entry (programmes, episodes).
        "get_live_streams" -> json(JsonArray(list("live").map { JsonObject(it - "epg") }))
        "get_vod_streams" -> json(catalogue["vod"]!!)
        "get_series" -> json(JsonArray(list("series").map { JsonObject(it - "episodes") }))
        "get_series_info" -> list("series").firstOrNull { it.str("series_id") == q["series_id"] }?.let { s ->
            json(buildJsonObject { put("info", JsonObject(s - "episodes")); put("episodes", s["episodes"]!!) })
        }
        "get_short_epg" -> list("live").firstOrNull { it.str("stream_id") == q["stream_id"] }?.let { s ->
            val now = LocalDateTime.now()
            var start = now.truncatedTo(ChronoUnit.HOURS)
            val listings = s["epg"]!!.jsonArray.map { p ->
                val end = start.plusMinutes(p.jsonObject["minutes"]!!.jsonPrimitive.int.toLong())
                buildJsonObject {
                    put("epg_id", s.str("epg_channel_id"))
                    put("title", Base64.getEncoder().encodeToString(p.jsonObject.str("title").toByteArray()))
                    put("start", epgTime.format(start))
                    put("end", epgTime.format(end))
                }.also { start = end }
            }.filter { LocalDateTime.parse(it.str("end"), epgTime) > now }
            json(buildJsonObject { put("epg_listings", JsonArray(listings.take(q["limit"]?.toIntOrNull() ?: 4))) })
        }
        else -> null
    }

    private fun m3u(): String = buildString {
        appendLine("#EXTM3U")
        fun entry(name: String, logo: String, group: String, epgId: String, url: String) {
            appendLine("#EXTINF:-1 tvg-id=\"$epgId\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$group\",$name")
            appendLine(url)
        }
        for (s in list("live")) entry(s.str("name"), s.str("stream_icon"), group("live_categories", s), s.str("epg_channel_id"),
            "$baseUrl/live/$USER/$PASS/${s.str("stream_id")}.ts")
        for (s in list("vod")) entry(s.str("name"), s.str("stream_icon"), group("vod_categories", s), "",
            "$baseUrl/movie/$USER/$PASS/${s.str("stream_id")}.${s.str("container_extension")}")
        for (s in list("series")) for (season in s["episodes"]!!.jsonObject.values) for (e in season.jsonArray) {
            val ep = e.jsonObject
            entry(ep.str("title"), s.str("cover"), group("series_categories", s), "",
                "$baseUrl/series/$USER/$PASS/${ep.str("id")}.${ep.str("container_extension")}")
        }
    }

    private fun stream(parts: List<String>): Reply? {
        if (parts[1] != USER || parts[2] != PASS) return Reply(401, "text/plain", "Unauthorized".toByteArray())
        val id = parts[3].substringBefore('.')
        val known = when (parts[0]) {
            "live" -> list("live").any { it.str("stream_id") == id }
            "movie" -> list("vod").any { it.str("stream_id") == id }
            else -> list("series").any { s ->
                s["episodes"]!!.jsonObject.values.any { season -> season.jsonArray.any { it.jsonObject.str("id") == id } }
            }
        }
        return if (known) Reply(200, "audio/wav", media) else null
    }

    private fun list(key: String) = catalogue[key]!!.jsonArray.map { it.jsonObject }
    private fun group(categories: String, s: JsonObject) =
        list(categories).firstOrNull { it.str("category_id") == s.str("category_id") }?.str("category_name").orEmpty()
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
    private fun json(e: JsonElement) = Reply(200, "application/json", e.toString().toByteArray())

    override fun close() = server.stop(0)

    companion object {
        const val USER = "abonne"
        const val PASS = "s3cret"

        /** Listens on [port], a free one when 0. */
        fun start(port: Int = 0): IptvProvider {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            return IptvProvider(server).also { p -> server.createContext("/") { p.handle(it) }; server.start() }
        }

        private fun resource(name: String) =
            IptvProvider::class.java.classLoader!!.getResourceAsStream(name)!!.use { it.readBytes() }
    }
}
