/*
 * Tests the home screen on a real HomeViewModel over the app container's playlist, license,
 * settings and transfer stores. It covers adding, listing, opening and removing sources, the
 * refresh and size settings, the trial status offline and after access is lost, and a
 * configuration transfer sent and then imported once. Each vm call builds a new view model, so a
 * second one shows what was persisted. show also sets the view model as the screen content,
 * recording the opened source id and counting calls of the last callback in inactive.
 */
package app.weldenia.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.weldenia.AppTest
import app.weldenia.pumpUntil
import app.weldenia.data.license.AccessStatusDto
import app.weldenia.data.license.LicenseCache
import app.weldenia.data.license.Network
import app.weldenia.data.license.TransferCreateRequest
import app.weldenia.ui.home.HomeScreen
import app.weldenia.ui.home.HomeViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @get:Rule
    val rule = createComposeRule()
    private val c get() = app.container
    private var opened: String? = null
    private var inactive = 0

    private fun vm() = HomeViewModel(c.playlistRepository, c.licenseRepository, c.settingsStore, c.transferRepository)
    private fun show() = vm().also { vm -> rule.setContent { HomeScreen(vm, { opened = it }, {}, { inactive++ }) } }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Lets Compose settle before every check of done.
     */
    private fun until(done: () -> Boolean) = assertTrue(pumpUntil { rule.waitForIdle(); done() })
    /**
     * Waits up to 10 s for an exact text match.
     */
    private fun wait(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sourcesAddListOpenRemove() {
        val vm = show()
        click("Ajouter une playlist"); type("URL de la playlist M3U", "http://h/a.m3u"); click("Enregistrer")
        // The M3U was saved without a name and is expected to show as "Playlist".
        wait("Playlist")
        click("Ajouter une playlist"); click("Xtream Codes"); type("Nom", "X")
        type("Serveur (ex. http://exemple.com:8080)", "h:8080"); type("Nom d'utilisateur", "u"); type("Mot de passe", "p")
        click("Enregistrer"); wait("X")
        rule.onNodeWithText("M3U").assertExists(); rule.onNodeWithText("Xtream").assertExists()
        val again = vm()
        // A second view model reads the same two sources from the stores.
        until { again.sources.size == 2 }
        assertEquals(vm.sources, again.sources)
        click("X"); assertEquals(vm.sources[1].id, opened)
        // The first Supprimer removes the M3U source, leaving X.
        rule.onAllNodesWithText("Supprimer")[0].performClick()
        until { vm.sources.map { it.name } == listOf("X") }
    }

    @Test
    fun settingsStoreFrequencyAndLimit() {
        show(); click("Chaque mois"); click("5000")
        val s = c.settingsStore
        until { runBlocking { s.getRefreshDays() == 30 && s.getMaxItems() == 5000 } }
        click("Manuel"); click("Aucune")
        until { runBlocking { s.getRefreshDays() == 0 && s.getMaxItems() == 0 } }
    }

    @Test
    fun trialOfflineBuyAndLostAccess() {
        runBlocking { LicenseCache(app).put(AccessStatusDto("d", "TRIAL", false, trialDaysLeft = 5)) }
        license.stop()
        try { runBlocking { c.licenseRepository.load() } } finally { license.start() }
        show()
        wait("Essai : 5 jours restants"); rule.onNodeWithText("Mode hors ligne : dernier statut connu").assertExists()
        click("Acheter une licence"); assertEquals(1, inactive)
        // Back online the stand-in refuses: a state that can't play leaves home.
        runBlocking { c.licenseRepository.load() }
        until { inactive == 2 }
    }

    @Test
    fun transferSendThenReceiveOnce() {
        val s = c.settingsStore; val w = c.watchStore; val r = c.playlistRepository
        // Sources, favourites, refresh days and item limit, read together so two moments can be
        // compared.
        fun snap() = runBlocking { listOf(r.getSources(), w.getFavorites(), s.getRefreshDays(), s.getMaxItems()) }
        runBlocking { r.addM3u("A", "http://a"); w.setFavorites(setOf("u")); s.setRefreshDays(30); s.setMaxItems(5000) }
        val vm = show(); val sent = snap()
        click("Transférer la configuration"); click("Générer un code")
        until { vm.transferCode != null }
        rule.onNodeWithText(vm.transferCode!!).assertExists()
        // Everything changes after the code is made, so the import must bring back the snapshot
        // taken before sending.
        runBlocking { r.addM3u("B", "http://b"); w.setFavorites(emptySet()); s.setRefreshDays(1); s.setMaxItems(0) }
        val import = { rule.onNodeWithText("Importer").performScrollTo().performClick() }
        type("Code de transfert", vm.transferCode!!); import()
        wait("Configuration importée.")
        assertEquals(sent, snap())
        import(); wait("Code invalide ou expiré.")
        click("Retour"); assertNull(vm.transferCode)
    }

    @Test
    fun importNormalisesCodeAndFailsBeforeAnyWrite() = runBlocking<Unit> {
        val t = c.transferRepository; val r = c.playlistRepository
        r.addM3u("A", "http://a"); val code = t.createTransfer(); r.addM3u("B", "http://b")
        // The code, padded with spaces and lower-cased, still imports, and the import replaces the
        // sources, dropping B.
        t.importTransfer(" ${code.lowercase()} ")
        assertEquals(listOf("A"), r.getSources().map { it.name })
        // A config that can't be read fails before any store is written.
        val bad = Network.createLicenseApi().transferCreate(TransferCreateRequest(c.deviceStore.getDeviceId()!!, "{}")).code
        r.addM3u("B", "http://b")
        assertTrue(runCatching { t.importTransfer(bad) }.isFailure)
        assertEquals(listOf("A", "B"), r.getSources().map { it.name })
    }
}
