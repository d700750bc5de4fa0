/*
 * Serializable checkout reply with an ID and URL; provider defaults to null when absent.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(val checkoutId: String, val url: String, val provider: String? = null)
