/*
 * Drives MainActivity under Robolectric against the local licence server started by AppTest.
 * Because that server refuses the licence, every launch ends in the activation flow. The tests
 * cover three paths: the web checkout link, QR code and verify polling; a Google Play payment that
 * fails without a store, followed by a purchase fed in by hand that the server rejects; and the
 * access-code form, which stays disabled until text is typed.
 */
package app.weldenia.activation

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.weldenia.AppTest
import app.weldenia.MainActivity
import app.weldenia.waitForText
import app.weldenia.pumpUntil
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest : AppTest() {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The stand-in refuses the licence, so the launch ends on the tier choice with its prices. */
    private fun openMethods() {
        ActivityScenario.launch(MainActivity::class.java)
        // Waiting for the household price confirms the tier list has loaded before any tap. The
        // substring match then clicks the node whose text contains Famille.
        rule.waitForText("Famille (5 appareils) : 19.99 $")
        rule.onNodeWithText("Solo (1 appareil) : 12.99 $").assertExists()
        rule.onNodeWithText("Famille", substring = true).performClick()
        rule.waitForText("Choisis un mode de paiement")
    }

    @Test
    fun webCheckoutShowsQrAndLinkAndPollsVerify() {
        openMethods()
        rule.onNodeWithText("Cryptomonnaie").assertExists()
        rule.onNodeWithText("Carte bancaire").performClick()
        rule.waitForText("${license.baseUrl}/pay/")
        rule.onNodeWithContentDescription("QR code de paiement").assertExists()
        // The verify count is taken once the payment link is shown. The assertion then needs at
        // least one new verify request within 15 s of real time, while the main looper's clock
        // advances 500 ms per step.
        val before = license.count("payments/verify")
        assertTrue(pumpUntil(15_000, stepMs = 500) { license.count("payments/verify") > before })
    }

    @Test
    fun googlePlayFailsWithoutStoreAndAFedPurchaseIsVerifiedAndRefused() {
        openMethods()
        rule.onNodeWithText("Google Play").performClick()
        rule.waitForText("Google Play indisponible")
        // No store is available in the test, so billing is driven directly: an OK result and one
        // purchase built from JSON are passed to billingManager.onPurchasesUpdated.
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val purchase = Purchase("""{"productId":"household","purchaseToken":"tok-1","purchaseState":0}""", "sig")
        app.container.billingManager.onPurchasesUpdated(ok, mutableListOf(purchase))
        rule.waitForText("Paiement Google Play non confirmé")
        // Exactly one Google verify request is expected for the single fed purchase.
        assertEquals(1, license.count("payments/google/verify"))
    }

    @Test
    fun redeemBlocksBlankCodeAndShowsRefusal() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("J'ai un code d'accès")
        rule.onNodeWithText("J'ai un code d'accès").performClick()
        // Valider stays disabled while the field is empty. Input with surrounding spaces still
        // enables it, and the submission ends on the refusal text.
        rule.onNodeWithText("Valider").assertIsNotEnabled()
        rule.onNodeWithText("Code d'accès").performTextInput("  ab12 ")
        rule.onNodeWithText("Valider").assertIsEnabled().performClick()
        rule.waitForText("Code invalide ou déjà utilisé")
    }
}
