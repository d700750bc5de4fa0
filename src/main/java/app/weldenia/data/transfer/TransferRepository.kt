package app.weldenia.data.transfer

import app.weldenia.data.device.DeviceStore
import app.weldenia.data.license.LicenseApi
import app.weldenia.data.license.LicenseRepository
import app.weldenia.data.license.Network
import app.weldenia.data.license.TransferCreateRequest
import app.weldenia.data.license.TransferRedeemRequest
import app.weldenia.data.local.SettingsStore
import app.weldenia.data.playlist.PlaylistStore
import app.weldenia.data.playlist.WatchStore
import kotlinx.serialization.json.Json

/**
 * Moves the local configuration (playlist sources, favorites, recents and
 * settings) between devices through a short transfer code.
 */
class TransferRepository(
    private val deviceStore: DeviceStore,
    private val licenseRepository: LicenseRepository,
    private val playlistStore: PlaylistStore,
    private val watchStore: WatchStore,
    private val settings: SettingsStore,
    private val api: LicenseApi = Network.createLicenseApi(),
) {
    /** The stored device id, or the one returned by a license refresh when none is stored. */
    private suspend fun requireDeviceId(): String =
        deviceStore.getDeviceId() ?: licenseRepository.refresh().deviceId

    private suspend fun buildConfig(): TransferConfig = TransferConfig(
        sources = playlistStore.getSources(),
        favorites = watchStore.getFavorites().toList(),
        recents = watchStore.exportRecents(),
        refreshDays = settings.getRefreshDays(),
        maxItems = settings.getMaxItems(),
    )

    /**
     * Stores are written one after another, so if a later write throws, the earlier ones stay
     * applied.
     */
    private suspend fun applyConfig(config: TransferConfig) {
        playlistStore.saveSources(config.sources)
        // Duplicate favorites collapse into one entry.
        watchStore.setFavorites(config.favorites.toSet())
        watchStore.importRecents(config.recents)
        settings.setRefreshDays(config.refreshDays)
        settings.setMaxItems(config.maxItems)
    }

    /** Result of a transfer import. */
    data class ImportOutcome(val licenseTransferred: Boolean, val message: String?)

    /** Uploads the current config and returns the transfer code. */
    suspend fun createTransfer(): String {
        val id = requireDeviceId()
        val configJson = json.encodeToString(TransferConfig.serializer(), buildConfig())
        return api.transferCreate(TransferCreateRequest(deviceId = id, config = configJson)).code
    }

    /** Redeems a transfer code, applies the imported config and re-syncs the license if it moved. */
    suspend fun importTransfer(code: String): ImportOutcome {
        val id = requireDeviceId()
        // Surrounding whitespace and letter case are dropped before redeeming, so " ab12 " is sent
        // as "AB12".
        val normalized = code.trim().uppercase()
        val res = api.transferRedeem(TransferRedeemRequest(deviceId = id, code = normalized))
        // Decoding happens before applyConfig, so a malformed config throws before any store is
        // written.
        val config = json.decodeFromString(TransferConfig.serializer(), res.config)
        applyConfig(config)
        // The config is already applied here, so a failing status poll is swallowed instead of
        // failing the import, and the outcome still reports the license as moved.
        if (res.licenseTransferred) runCatching { licenseRepository.pollStatus() }
        return ImportOutcome(licenseTransferred = res.licenseTransferred, message = res.message)
    }

    private companion object {
        /**
         * Unknown keys are ignored when decoding, and null values are left out when encoding.
         */
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
