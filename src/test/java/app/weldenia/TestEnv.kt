package app.weldenia

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.weldenia.data.license.Network
import app.weldenia.data.local.appDataStore
import app.weldenia.stubs.LicenseServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the licence stand-in runs on this machine and the app is pointed at it
 * before Robolectric builds the Application; every test starts from an empty DataStore (one
 * instance per process).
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

    @Before
    fun clearData() {
        runBlocking { app.appDataStore.edit { it.clear() } }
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
