package app.weldenia

import android.app.Application
import androidx.work.Configuration
import app.weldenia.core.AppContainer

/**
 * Creates the one [AppContainer]. Library manifests are not merged, so WorkManager has no startup
 * provider: it initialises on demand from [workManagerConfiguration].
 */
class WeldeniaApp : Application(), Configuration.Provider {

    lateinit var container: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
