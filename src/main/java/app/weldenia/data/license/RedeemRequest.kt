/*
 * Serializable payload pairing a device ID with a code string; both fields are required.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(
    val deviceId: String,
    val code: String,
)
