/*
 * Serializable checkout request needing only deviceId; email, provider and tier default to null.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(val deviceId: String, val email: String? = null, val provider: String? = null, val tier: String? = null)
