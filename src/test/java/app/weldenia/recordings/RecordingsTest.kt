package app.weldenia.recordings

import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.weldenia.AppTest
import app.weldenia.data.dvr.Recording
import app.weldenia.data.dvr.RecordingStatus
import app.weldenia.data.playlist.Category
import app.weldenia.data.playlist.Channel
import app.weldenia.dvr.RecordingScheduler
import app.weldenia.pumpUntil
import app.weldenia.stubs.IptvProvider
import app.weldenia.ui.recordings.RecordingsScreen
import app.weldenia.ui.recordings.RecordingsViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingsTest : AppTest() {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val store get() = app.container.recordingStore
    private val hour = 3_600_000L
    private val now get() = System.currentTimeMillis()
    private lateinit var live: List<Channel>

    @Before fun setUp() {
        // Must come before any scheduling, so that WorkManager.getInstance returns the test
        // instance and the test driver can fire delays.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val repo = app.container.playlistRepository
        live = runBlocking { repo.loadXtream(repo.addXtream("Fournisseur", provider.baseUrl, IptvProvider.USER, IptvProvider.PASS), Category.LIVE) }
    }

    /** What WeldeniaNavHost's onSchedule (the channels screen's dialog) does; [stored] false skips the store. */
    private fun schedule(ch: Channel, start: Long, end: Long, stored: Boolean = true) = runBlocking {
        // A random id keeps the unique work name and the file of each call apart.
        val id = UUID.randomUUID().toString()
        // Files go under the app's external Movies folder, in Weldenia, one <id>.ts each.
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Weldenia")
        Recording(id, ch.name, ch.url, start, end, File(dir, "$id.ts").absolutePath).also {
            if (stored) store.upsert(it)
            RecordingScheduler.schedule(app, it)
        }
    }

    /**
     * single() also asserts that exactly one work exists under the unique name.
     */
    private fun work(r: Recording) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("recording-${r.id}").get().single()
    /**
     * Null when the store has no recording with that id.
     */
    private fun status(r: Recording) = runBlocking { store.get(r.id)?.statusEnum }
    private fun seen(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    @Test fun scheduledRecordingRecordsTheStreamAtItsStart() {
        val r = schedule(live[0], now + hour, now + 2 * hour)
        assertEquals(RecordingStatus.SCHEDULED, status(r))
        assertFalse(File(r.filePath).exists())
        // Marks the one-hour delay as met, so the work runs now instead of at its start.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work(r).id)
        assertTrue(pumpUntil { status(r) == RecordingStatus.DONE })
        assertArrayEquals(javaClass.classLoader!!.getResource("iptv-media.wav")!!.readBytes(), File(r.filePath).readBytes())
        // Recordings stored at the same time are all kept.
        runBlocking { (1..10).map { async(Dispatchers.IO) { store.upsert(r.copy(id = "r$it")) } }.awaitAll() }
        // The first r plus r1 to r10.
        assertEquals(11, runBlocking { store.all().size })
    }

    @Test fun failingStreamEndAlreadyReachedAndUnknownId() {
        // Start in the past runs at once; a stream the provider lacks (404) ends ERROR.
        val bad = schedule(live[0].copy(url = live[0].url.replace("101.ts", "999.ts")), now - hour, now + hour)
        assertTrue(pumpUntil { status(bad) == RecordingStatus.ERROR })
        // End reached before the stream ends: nothing copied, DONE.
        val late = schedule(live[0], now - 2 * hour, now - hour)
        assertTrue(pumpUntil { status(late) == RecordingStatus.DONE })
        // File.length gives 0 both for an empty file and for an absent one, so either passes.
        assertEquals(0L, File(late.filePath).length())
        // An id the store doesn't know: the work fails and nothing is stored.
        val gone = schedule(live[0], now, now + hour, stored = false)
        assertTrue(pumpUntil { work(gone).state == WorkInfo.State.FAILED })
        assertNull(status(gone))
    }

    @Test fun recordingsScreenListsPlaysAndDeletes() {
        val done = schedule(live[0], now - hour, now + hour)
        assertTrue(pumpUntil { status(done) == RecordingStatus.DONE })
        val next = schedule(live[1], now + hour, now + 2 * hour)
        var played: Pair<String, String>? = null
        rule.setContent { RecordingsScreen(RecordingsViewModel(store, app), {}) { f, t -> played = f to t } }
        // Programmé labels the future recording, Terminé the finished one.
        assertTrue(pumpUntil { seen("Programmé") && seen("Terminé") })
        fun top(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
        // The scheduled recording is listed above the finished one.
        assertTrue(top(next.channelName) < top(done.channelName))
        rule.onNodeWithText("Lire").performClick()
        assertEquals(done.filePath to done.channelName, played)
        // The first Supprimer belongs to the top row, the scheduled recording, whose work must be
        // cancelled.
        rule.onAllNodesWithText("Supprimer")[0].performClick()
        assertTrue(pumpUntil { work(next).state == WorkInfo.State.CANCELLED && !seen(next.channelName) })
        rule.onNodeWithText("Supprimer").performClick()
        assertTrue(pumpUntil { seen("Aucun enregistrement") })
        // Deleting a finished recording removes both its file and its store entry.
        assertFalse(File(done.filePath).exists())
        assertTrue(runBlocking { store.all() }.isEmpty())
    }

    companion object {
        /**
         * Shared by all tests in the class and started on first use.
         */
        val provider by lazy { IptvProvider.start() }
    }
}
