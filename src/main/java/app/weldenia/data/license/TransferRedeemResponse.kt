/*
 * Serializable payload where only config is required; licenseTransferred defaults to false and
 * message to null when absent.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class TransferRedeemResponse(
    val config: String,
    val licenseTransferred: Boolean = false,
    val message: String? = null,
)
