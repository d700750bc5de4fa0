/*
 * Serializable payload where deviceId and checkoutId are required; provider is optional and
 * defaults to null.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequest(
    val deviceId: String,
    val checkoutId: String,
    val provider: String? = null,
)
