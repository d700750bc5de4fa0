package app.weldenia.player

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.weldenia.AppTest
import app.weldenia.data.playlist.Category
import app.weldenia.pumpUntil
import app.weldenia.stubs.IptvProvider
import app.weldenia.ui.player.PlayerScreen
import app.weldenia.ui.player.PlayerViewModel
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private var shown by mutableStateOf(true)
    private val repo get() = app.container.playlistRepository

    private fun open(url: String, title: String, vm: PlayerViewModel): ExoPlayer {
        rule.setContent { if (shown) PlayerScreen(url, title, vm) { shown = false } }
        rule.waitForIdle()
        return view()!!.player as ExoPlayer
    }
    private fun view(v: View = rule.activity.window.decorView): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { view(g.getChildAt(it)) } }
    private fun seen(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    @Test fun xtreamLiveChannelPlaysWithEpgTracksAspectAndReleasesOnLeave() {
        val source = runBlocking { repo.addXtream("Fournisseur", provider.baseUrl, IptvProvider.USER, IptvProvider.PASS) }
        val ch = runBlocking { repo.loadXtream(source, Category.LIVE) }[0]
        val player = open(ch.url, ch.name, PlayerViewModel(repo, source.id, ch.streamId))
        assertEquals(ch.url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNotEquals(Player.STATE_IDLE, player.playbackState)
        assertTrue(pumpUntil { seen("Le Journal") && seen("À suivre : Le Débat") })
        rule.onNodeWithText(ch.name).assertExists()
        // The stand-in's stream (WAV) reaches READY with one audio track, then ENDED.
        assertTrue(pumpUntil { !player.currentTracks.isEmpty })
        rule.onNodeWithText("Pistes").performClick()
        rule.onNodeWithText("Audio").assertExists()
        rule.onNodeWithText("Aucune").assertExists()
        // Picking the single audio track "1" must set a track-selection override.
        rule.onNodeWithText("1").performClick()
        assertFalse(player.trackSelectionParameters.overrides.isEmpty())
        rule.onNodeWithText("Format d'image").performClick()
        rule.waitForIdle()
        // One click on "Format d'image" moves the view to fill mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view()!!.resizeMode)
        val lifecycle = rule.activity.lifecycle as LifecycleRegistry
        val observers = lifecycle.observerCount
        rule.onNodeWithText("Retour").performClick()
        rule.waitForIdle()
        assertTrue(player.isReleased)
        // Leaving also removes one lifecycle observer that the screen had added.
        assertEquals(observers - 1, lifecycle.observerCount)
    }

    @Test fun unreachableUrlShowsErrorAndRetryPreparesAgain() {
        // Binds a free port and closes it at once, leaving a local port with nothing listening.
        val port = ServerSocket(0).use { it.localPort }
        val player = open("http://127.0.0.1:$port/live/${IptvProvider.USER}/${IptvProvider.PASS}/101.ts", "Info Continue",
            PlayerViewModel(repo, null, null))
        assertTrue(pumpUntil(stepMs = 250) { seen("Lecture impossible.") })
        rule.onNodeWithText("Réessayer").performClick()
        // Retry clears the error at once and puts the player back into buffering.
        assertFalse(seen("Lecture impossible."))
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        assertTrue(pumpUntil(stepMs = 250) { seen("Lecture impossible.") })
        // The URL starts answering.
        val late = IptvProvider.start(port)
        rule.onNodeWithText("Réessayer").performClick()
        // The retried stream plays its WAV through to the ended state, with no error shown.
        assertTrue(pumpUntil(stepMs = 250) { player.playbackState == Player.STATE_ENDED })
        assertFalse(seen("Lecture impossible."))
        late.close()
    }

    companion object {
        val provider by lazy { IptvProvider.start() }
    }
}
