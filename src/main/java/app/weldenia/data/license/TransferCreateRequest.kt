/*
 * Serializable pair of a device identifier and configuration text; decoding fails if either field
 * is missing.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class TransferCreateRequest(
    val deviceId: String,
    val config: String,
)
