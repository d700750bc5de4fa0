/*
 * Drives the channels screen through a real ChannelsViewModel built on the app container's stores,
 * against an IptvProvider started for each test instance and closed after each test. The content
 * is set once before each test and reads vm from Compose state, so each open call swaps in a new
 * view model and the screen recomposes onto it without another setContent. Checks poll the
 * semantics tree through pumpUntil and match text by substring, and played keeps the names handed
 * to the screen's play callback.
 */
package app.weldenia.channels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.weldenia.AppTest
import app.weldenia.pumpUntil
import app.weldenia.core.AppContainer
import app.weldenia.data.playlist.Category
import app.weldenia.data.playlist.Channel
import app.weldenia.stubs.IptvProvider
import app.weldenia.stubs.IptvProvider.Companion.PASS
import app.weldenia.stubs.IptvProvider.Companion.USER
import app.weldenia.ui.channels.ChannelsScreen
import app.weldenia.ui.channels.ChannelsViewModel
import java.net.ServerSocket
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9-11: the channels screen on the real container and view model, the IPTV stand-in serving. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest : AppTest() {
    @get:Rule val rule = createComposeRule()
    private val p = IptvProvider.start()
    private val played = mutableListOf<String>()
    /**
     * Compose state rather than a plain var, so that setting it recomposes the screen; while it is
     * null nothing is drawn.
     */
    private var vm by mutableStateOf<ChannelsViewModel?>(null)

    @After fun stop() = p.close()

    /**
     * Builds the view model from the given container, the app's own by default or a fresh one to
     * mimic a restart, then clicks "TV en direct" so each check starts from that view.
     */
    private fun open(id: String, c: AppContainer = app.container) {
        vm = ChannelsViewModel(c.playlistRepository, c.watchStore, id)
        click("TV en direct")
    }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * The true argument matches substrings, so has("S10E01") finds "Les Veilleurs S10E01".
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test when pumpUntil reports that done never became true.
     */
    private fun until(done: () -> Boolean) = assertTrue(pumpUntil(done = done))
    private fun wait(t: String, shown: Boolean = true) = until { has(t) == shown }
    /**
     * Text of every matching node in tree order, taking the first Text entry of each; used to
     * check on-screen order.
     */
    private fun names(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().map { it.config[Text][0].text }
    private fun stars(d: String) = rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().size
    private fun xtream() = runBlocking { app.container.playlistRepository.addXtream("x", p.baseUrl, USER, PASS) }.id

    @Before fun show() {
        rule.setContent { vm?.let { ChannelsScreen(it, {}, { c: Channel -> played += c.name }, { _, _, _ -> }) } }
    }

    @Test fun m3uModesGroupsSearchCacheLimitAndError() {
        val url = "${p.baseUrl}/playlist.m3u?username=$USER&password=$PASS"
        val id = runBlocking { app.container.playlistRepository.addM3u("m", url) }.id
        open(id); wait("Info Continue")
        listOf("Films", "Séries", "Infos", "Météo Plus").forEach { assertTrue(has(it)) }
        click("Sport"); wait("Info Continue", false); assertTrue(has("Sport Arena"))
        // Tous clears the Sport filter; the lower-case query "mét" is expected to keep Météo Plus
        // and drop Info Continue.
        click("Tous"); rule.onNode(hasSetTextAction()).performTextInput("mét")
        wait("Info Continue", false); assertTrue(has("Météo Plus"))
        // A new container (the app started again) reads the disk cache; refresh downloads.
        open(id, AppContainer(app)); wait("Sport Arena")
        // Only the first load downloaded: the fresh container served the playlist from its cache.
        assertEquals(1, p.playlistDownloads.get())
        runBlocking { app.container.settingsStore.setMaxItems(2) }
        click("Rafraîchir"); wait("Météo Plus")
        // With the limit at 2, the refresh is the second download, two items are loaded, and
        // neither Films nor Sport Arena is left on screen.
        assertEquals(listOf(2, 2, false, false), listOf(p.playlistDownloads.get(), vm!!.loadedCount, has("Films"), has("Sport Arena")))
        open(runBlocking { app.container.playlistRepository.addM3u("b", url.replace(PASS, "x")) }.id)
        wait("Accès refusé (401)"); click("Réessayer"); wait("Accès refusé (401)")
        // A refresh whose download breaks midway leaves the cached playlist whole.
        open(id); wait("Météo Plus"); p.close()
        ServerSocket(URI(p.baseUrl).port).use { s ->
            thread { s.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\n#EXTM3U\n#EXTINF:-1,Coupé\nhttp://h/1.ts\n".toByteArray()) } }
            click("Rafraîchir"); wait("Erreur réseau")
        }
        open(id, AppContainer(app)); wait("Météo Plus"); assertTrue(has("Info Continue"))
    }

    @Test fun xtreamCategoriesFilmsAndEpisodesBySeason() {
        open(xtream()); wait("Info Continue")
        click("Sport"); wait("Info Continue", false)
        click("Films"); wait("Le Grand Voyage")
        // Films chosen again while the series still load: the late series answer doesn't replace them.
        vm!!.selectCategory(Category.SERIES); vm!!.selectCategory(Category.MOVIE); wait("Le Grand Voyage")
        // For 2000 ms the films must never leave the screen; pumpUntil returning false means the
        // condition stayed unmet.
        assertFalse(pumpUntil(2_000) { !has("Le Grand Voyage") })
        click("Séries"); wait("Les Veilleurs"); click("Les Veilleurs"); wait("S10E01")
        // The substring "Les Veilleurs S" matches the episode rows only, not the series row
        // itself.
        val eps = names(hasText("Les Veilleurs S", true))
        assertEquals(listOf("Les Veilleurs S02E01", "Les Veilleurs S02E02", "Les Veilleurs S10E01"), eps)
    }

    @Test fun favouriteSurvivesNewViewModelAndPlayedLeadsRecents() {
        val id = xtream()
        open(id); wait("Météo Plus")
        // The second add-star on the list; the check after reopening shows it belongs to Météo
        // Plus.
        rule.onAllNodesWithContentDescription("Ajouter aux favoris")[1].performClick()
        until { stars("Retirer des favoris") == 1 }
        open(id); wait("Météo Plus"); click("Favoris"); wait("Info Continue", false); assertTrue(has("Météo Plus"))
        click("Tous"); click("Sport Arena"); until { vm!!.recents.size == 1 }
        click("Info Continue"); until { vm!!.recents.size == 2 }
        click("Récents")
        // Recents lists the last played first, while played keeps the order of the calls.
        assertEquals(listOf("Info Continue", "Sport Arena"), names(hasText("Info Continue") or hasText("Sport Arena")))
        assertEquals(listOf("Sport Arena", "Info Continue"), played)
        // A series row offers no star (its URL is ""); its episodes do.
        click("Séries"); wait("Falaise"); assertTrue(has("Les Veilleurs"))
        assertEquals(0, stars("Ajouter aux favoris") + stars("Retirer des favoris"))
        click("Les Veilleurs"); wait("S10E01"); assertEquals(3, stars("Ajouter aux favoris"))
    }
}
