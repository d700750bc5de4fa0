/*
 * Serializable device registration payload; only fingerprint is required, and other fields default
 * to null or "android" when absent.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val fingerprint: String,
    val macAddress: String? = null,
    val platform: String = "android",
    val model: String? = null,
    val appVersion: String? = null,
)
