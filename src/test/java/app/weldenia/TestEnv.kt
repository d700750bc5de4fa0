package app.weldenia

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import app.weldenia.data.license.Network
import app.weldenia.stubs.LicenseServer
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the licence stand-in runs on this machine and the app is pointed at it
 * before Robolectric builds the Application; every test starts from an empty DataStore.
 */
abstract class AppTest {
    val app: WeldeniaApp get() = ApplicationProvider.getApplicationContext()

    /** Screens are composed directly in a plain ComponentActivity, which the app's manifest lacks. */
    @get:Rule(order = -2)
    val componentActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    /**
     * The app's DataStore is one instance per process, bound to the first test's files and main
     * looper (where its pending edits would wait forever). Dropping it after each test gives the
     * next test's Application a fresh, empty one.
     */
    @After
    fun dropDataStore() {
        val delegate = Class.forName("app.weldenia.data.local.DataStoresKt").getDeclaredField("appDataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    companion object {
        val license: LicenseServer by lazy {
            LicenseServer().start().also { System.setProperty(Network.LICENSE_URL_PROPERTY, it.baseUrl) }
        }

        @BeforeClass @JvmStatic
        fun startLicenseServer() {
            license
        }
    }
}

/** Runs the paused main looper, advancing its clock, until [done] or [timeoutMs] of real time. */
fun pumpUntil(timeoutMs: Long = 10_000, stepMs: Long = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return true
        Thread.sleep(5)
    }
    return done()
}

/** Waits until a node shows [text] (a part of its text). */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
