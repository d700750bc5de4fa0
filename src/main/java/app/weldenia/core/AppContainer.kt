/*
 * Builds the app's stores, repositories and billing manager once, passing each shared instance to
 * the objects that need it. Property initializers run top to bottom, so each dependency must be
 * declared above the first property that uses it, or it would still be null at that point.
 */
package app.weldenia.core

import android.content.Context

import app.weldenia.billing.BillingManager
import app.weldenia.data.device.DeviceStore
import app.weldenia.data.dvr.RecordingStore
import app.weldenia.data.license.LicenseRepository
import app.weldenia.data.local.SettingsStore
import app.weldenia.data.playlist.PlaylistCache
import app.weldenia.data.playlist.PlaylistRepository
import app.weldenia.data.playlist.PlaylistStore
import app.weldenia.data.playlist.WatchStore
import app.weldenia.data.transfer.TransferRepository

// Minimal DI container (no codegen, no DI framework). Everything holds the Application context.
class AppContainer(context: Context) {
    val appContext = context.applicationContext

    val deviceStore = DeviceStore(appContext)
    val licenseRepository = LicenseRepository(appContext, deviceStore)
    val billingManager = BillingManager(appContext, productId = "lifetime")

    val settingsStore = SettingsStore(appContext)
    /**
     * Kept private, but this one instance is shared by playlistRepository and transferRepository.
     */
    private val playlistStore = PlaylistStore(appContext)
    private val playlistCache = PlaylistCache(appContext, settingsStore)
    val playlistRepository = PlaylistRepository(playlistStore, playlistCache, settingsStore)
    val watchStore = WatchStore(appContext)
    val recordingStore = RecordingStore(appContext)
    /**
     * Receives the same deviceStore, licenseRepository and settingsStore instances as the rest of
     * the container.
     */
    val transferRepository = TransferRepository(deviceStore, licenseRepository, playlistStore, watchStore, settingsStore)
}
