package app.weldenia.data.license

import android.content.Context
import app.weldenia.data.device.DeviceIdentity
import app.weldenia.data.device.DeviceStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository over [LicenseApi]. Registers the device (persisting the `deviceId`), keeps a
 * local fallback, and exposes an online/offline flag.
 */
class LicenseRepository(
    private val context: Context,
    private val deviceStore: DeviceStore,
    private val api: LicenseApi = Network.createLicenseApi(),
    private val cache: LicenseCache = LicenseCache(context),
) {

  /** The most recently resolved state, or null if none has been loaded yet. */
  private val _state = MutableStateFlow<LicenseState?>(null)
  val state: StateFlow<LicenseState?> = _state.asStateFlow()

  /** True when the last resolution came from the local cache (offline mode). */
  private val _offline = MutableStateFlow(false)
  val offline: StateFlow<Boolean> = _offline.asStateFlow()

  /** Outcome of a network fetch attempt. */
  sealed interface LoadResult {
    /** Resolved from a fresh register response. */
    data class Online(val state: LicenseState) : LoadResult
    /** Resolved from the local cache; network unavailable. */
    data class Offline(val state: LicenseState) : LoadResult
    /** Neither network nor cache available — nothing to show. */
    data class Unavailable(val message: String) : LoadResult
  }

  /**
   * Register the device with the backend. Always tries the network first; on success persists
   * the cached snapshot and clears the offline flag. On network failure falls back to the
   * cached snapshot (offline mode) if one exists.
   */
  suspend fun load(): LoadResult {
    return try {
      // refresh already publishes the state and clears the offline flag, so only the result is
      // wrapped here.
      val state = refresh()
      LoadResult.Online(state)
    } catch (e: Exception) {
      val cached = cache.get()
      if (cached != null) {
        val state = LicenseState.from(cached)
        _state.value = state
        _offline.value = true
        LoadResult.Offline(state)
      } else {
        // With no cache, the previous state and offline flag are left as they were; only the
        // message reports the failure.
        LoadResult.Unavailable(NetErrors.friendly(e))
      }
    }
  }

  /** Re-registers and updates state. Throws on network failure (callers fall back). */
  suspend fun refresh(): LicenseState {
    val install = deviceStore.getOrCreateInstallUuid()
    val request =
        RegisterRequest(
            DeviceIdentity.fingerprint(context, install),
            DeviceIdentity.bestEffortMac(),
            DeviceIdentity.platform(context),
            DeviceIdentity.model(),
            DeviceIdentity.appVersion(),
        )
    // If register throws, nothing below runs, so the device id, cache and flows keep their
    // previous values.
    val dto = api.register(request)
    // Persist the backend device id so later calls can query status directly.
    deviceStore.setDeviceId(dto.deviceId)
    cache.put(dto)
    _offline.value = false
    val state = LicenseState.from(dto)
    _state.value = state
    return state
  }

  /**
   * Re-read authoritative status for the stored device id. If no deviceId is known yet,
   * registers first.
   */
  suspend fun pollStatus(): LicenseState {
    val deviceId = deviceStore.getDeviceId()
    // Unlike load, failures here propagate to the caller; there is no cache fallback.
    if (deviceId == null) return refresh()
    val dto = api.status(deviceId)
    cache.put(dto)
    _offline.value = false
    val state = LicenseState.from(dto)
    _state.value = state
    return state
  }

  // -- Monetization calls ------------------------------------------------------

  /** Available checkout providers. */
  suspend fun listProviders(): List<ProviderInfo> = api.providers().providers

  /** Display prices. */
  suspend fun getPricing(): PricingDto = api.pricing()

  /** Creates a checkout for this device with the given provider, tier and e-mail. */
  suspend fun createCheckout(
      provider: String? = null,
      tier: String? = null,
      email: String? = null,
  ): CheckoutResponse {
    val deviceId = requireDeviceId()
    return api.checkout(
        CheckoutRequest(deviceId = deviceId, email = email, provider = provider, tier = tier),
    )
  }

  /** Activate a pre-paid code; updates and caches local state. */
  suspend fun redeem(code: String): VerifyResponse {
    val deviceId = requireDeviceId()
    val resp = api.redeem(RedeemRequest(deviceId = deviceId, code = code))
    // Caching the returned status lets a later offline load show the redeemed license.
    cache.put(resp.status)
    _offline.value = false
    _state.value = LicenseState.from(resp.status)
    return resp
  }

  /** Verifies a checkout. Updates and caches local state. */
  suspend fun verify(checkoutId: String, provider: String? = null): VerifyResponse {
    // As with redeem, a failed call throws before the cache or flows change.
    val deviceId = requireDeviceId()
    val resp = api.verify(
        VerifyRequest(deviceId = deviceId, checkoutId = checkoutId, provider = provider),
    )
    cache.put(resp.status)
    _offline.value = false
    _state.value = LicenseState.from(resp.status)
    return resp
  }

  /** Google Play purchase verification. Updates and caches local state. */
  suspend fun verifyGoogle(productId: String, purchaseToken: String): VerifyResponse {
    val deviceId = requireDeviceId()
    val resp = api.verifyGoogle(
        GoogleVerifyRequest(deviceId = deviceId, productId = productId, purchaseToken = purchaseToken),
    )
    cache.put(resp.status)
    _offline.value = false
    _state.value = LicenseState.from(resp.status)
    return resp
  }

  /**
   * With no stored id this registers the device first, which also publishes state and clears the
   * offline flag.
   */
  private suspend fun requireDeviceId(): String =
      deviceStore.getDeviceId() ?: refresh().deviceId
}
