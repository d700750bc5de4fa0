package app.weldenia.data.playlist

/** Parse une playlist M3U ligne à ligne (#EXTINF suivi de l'URL). */
object M3uParser {
    private val ATTR = Regex("""([\w-]+)="([^"]*)"""")

    /**
     * Keeps at most [maxItems] entries (0 or less: no limit) and reports the running count to
     * [onProgress]. An #EXTINF line without a following URL line is dropped.
     */
    fun parse(lines: Sequence<String>, maxItems: Int, onProgress: (Int) -> Unit): List<Channel> {
        val out = ArrayList<Channel>()
        var info: String? = null
        for (raw in lines) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.isEmpty() || line.startsWith("#") -> Unit
                info != null -> {
                    out += toChannel(info, line)
                    info = null
                    onProgress(out.size)
                    if (maxItems > 0 && out.size >= maxItems) break
                }
            }
        }
        return out
    }

    private fun toChannel(info: String, url: String): Channel {
        // The name follows the first comma outside quoted attribute values.
        var quoted = false
        var comma = -1
        for ((i, ch) in info.withIndex()) {
            if (ch == '"') quoted = !quoted
            if (ch == ',' && !quoted) { comma = i; break }
        }
        val attrs = ATTR.findAll(info).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        val name = if (comma >= 0) info.substring(comma + 1).trim() else ""
        return Channel(
            name = name.ifEmpty { attrs["tvg-name"] ?: url },
            url = url,
            logoUrl = attrs["tvg-logo"]?.ifBlank { null },
            group = attrs["group-title"]?.ifBlank { null },
            category = categoryOf(url),
        )
    }

    /** Provider playlists put films under /movie/ and episodes under /series/; the rest is live. */
    private fun categoryOf(url: String): Category = when {
        url.contains("/movie/") -> Category.MOVIE
        url.contains("/series/") -> Category.SERIES
        else -> Category.LIVE
    }
}
