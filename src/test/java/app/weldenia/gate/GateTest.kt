package app.weldenia.gate

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.weldenia.AppTest
import app.weldenia.MainActivity
import app.weldenia.waitForText
import app.weldenia.data.license.AccessStatusDto
import app.weldenia.data.license.LicenseCache
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateTest : AppTest() {
    /**
     * An empty rule, since ActivityScenario launches the activity that holds the content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launchRegistersThenShowsTrialExpiredActivation() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Ta période d'essai est terminée")
        rule.onNodeWithText("Débloquer Weldenia").assertExists()
    }

    @Test
    fun noNetworkNoCacheShowsErrorThenRetryWorks() {
        license.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java)
            rule.waitForText("Serveur injoignable")
        } finally {
            // Restarted before the retry click, so that the retry can reach it.
            license.start()
        }
        rule.onNodeWithText("Réessayer").performClick()
        rule.waitForText("Ta période d'essai est terminée")
    }

    @Test
    fun cachedPlayableStatusGoesOnOffline() {
        runBlocking { LicenseCache(app).put(AccessStatusDto("dev-1", "TRIAL", false, trialDaysLeft = 4)) }
        license.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java)
            rule.waitForText("Essai : 4 jours restants")
            rule.onNodeWithText("Mode hors ligne", substring = true).assertExists()
        } finally {
            license.start()
        }
    }
}
