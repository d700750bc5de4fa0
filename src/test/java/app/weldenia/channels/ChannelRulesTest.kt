/*
 * Checks three data rules through the real classes: M3U parsing with optional attributes and an
 * item limit, building an Xtream URL and reading it back, and the ordering and size cap of the
 * recent-channels store.
 */
package app.weldenia.channels

import app.weldenia.AppTest
import app.weldenia.data.playlist.Category
import app.weldenia.data.playlist.Channel
import app.weldenia.data.playlist.M3uParser
import app.weldenia.data.playlist.RecentEntry
import app.weldenia.data.playlist.XtreamCreds
import app.weldenia.data.playlist.XtreamUrlBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest : AppTest() {

    @Test fun m3uParseReadsMissingAttributesAndStopsAtLimit() {
        val lines = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/a.png" group-title="Infos, FR",A
            http://h/live/u/p/1.ts
            #EXTINF:-1 tvg-name="B",
            http://h/movie/u/p/2.mp4
            #EXTINF:-1,C
            #EXTINF:-1,D
            http://h/series/u/p/4.mkv
        """.trimIndent().lineSequence()
        // seen collects every callback value from both parses. The full parse reports 1, 2, 3 and
        // the limited parse reports 1, 2, giving 1, 2, 3, 1, 2.
        val seen = mutableListOf<Int>()
        // C has no URL line before the next EXTINF, so it is expected to be dropped, and D takes
        // the URL that follows. B has empty text after the comma and is expected to be named from
        // tvg-name. The expected categories match the live, movie and series path segments.
        assertEquals(listOf(
            Channel("A", "http://h/live/u/p/1.ts", "http://l/a.png", "Infos, FR", Category.LIVE),
            Channel("B", "http://h/movie/u/p/2.mp4", category = Category.MOVIE),
            Channel("D", "http://h/series/u/p/4.mkv", category = Category.SERIES),
        ), M3uParser.parse(lines, 0) { seen += it })
        // A limit of 0 returned all three channels, while a limit of 2 returns only the first two.
        assertEquals(2, M3uParser.parse(lines, 2) { seen += it }.size)
        assertEquals(listOf(1, 2, 3, 1, 2), seen)
    }

    @Test fun xtreamUrlRoundTripAndOtherUrls() {
        val url = XtreamUrlBuilder.buildM3uUrl(" 127.0.0.1:8080/ ", "jo d", "p&s=1")
        assertEquals(XtreamCreds("http://127.0.0.1:8080", "jo d", "p&s=1"), XtreamCreds.fromM3uUrl(url))
        assertEquals("https://tv.example", XtreamCreds.fromM3uUrl(XtreamUrlBuilder.buildM3uUrl("https://tv.example", "u", "p"))?.base)
        // A URL whose path is not get.php, or one without a password, is expected to read as null.
        assertNull(XtreamCreds.fromM3uUrl("http://h/playlist.m3u?username=u&password=p"))
        assertNull(XtreamCreds.fromM3uUrl("http://h/get.php?username=u"))
    }

    @Test fun recentsPinThreeNewestThenByCountCappedAtTwenty() = runBlocking {
        val watch = app.container.watchStore
        // Entries u1 to u25 have lastSeen equal to their index, and all have count 1 except n10,
        // which has 5. The expected head is the three newest (n25, n24, n23), then n10 for its
        // count, then n22.
        watch.importRecents((1..25).map { RecentEntry("u$it", "n$it", count = if (it == 10) 5 else 1, lastSeen = it.toLong()) })
        assertEquals(listOf("n25", "n24", "n23", "n10", "n22"), watch.getRecent().take(5).map { it.name })
        // Watching n7 again is expected to raise its count to 2 and place it second, behind the
        // new channel. There are 26 distinct entries, cut to 20, and n6, which is low in both
        // count and recency, must be gone.
        watch.recordWatch(Channel("n7", "u7", category = Category.LIVE))
        watch.recordWatch(Channel("new", "u0", category = Category.LIVE))
        val recent = watch.exportRecents()
        assertEquals(listOf(20, "new", "n7", 2), listOf(recent.size, recent[0].name, recent[1].name, recent[1].count))
        assertEquals(false, recent.any { it.name == "n6" })
    }
}
