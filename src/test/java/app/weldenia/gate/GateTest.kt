package app.weldenia.gate

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import app.weldenia.AppTest
import app.weldenia.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateTest : AppTest() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchRegistersThenShowsTrialExpiredActivation() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Ta période d'essai est terminée").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Débloquer Weldenia").assertExists()
    }
}
