package app.weldenia.data.license

import kotlinx.serialization.Serializable

/**
 * A payment method: [kind] "native" is the Google Play purchase, anything else a web checkout.
 */
@Serializable
data class ProviderInfo(
    val name: String,
    val label: String,
    val kind: String,
)
