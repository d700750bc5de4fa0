package app.weldenia.data.license

import kotlinx.serialization.Serializable

/** POST /api/v1/payments/google/verify. */
@Serializable
data class GoogleVerifyRequest(
    val deviceId: String,
    val productId: String,
    val purchaseToken: String,
)
