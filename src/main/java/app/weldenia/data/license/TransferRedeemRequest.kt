/*
 * Serializable pair of a device identifier and a code; decoding fails if either field is missing.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class TransferRedeemRequest(
    val deviceId: String,
    val code: String,
)
