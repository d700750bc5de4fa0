/*
 * Serializable tier price with a device limit; display text is stored separately, not computed
 * from amountCents.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class TierPriceDto(
    val amountCents: Int = 999,
    val currency: String = "USD",
    val display: String = "$9.99",
    val maxDevices: Int = 1,
)
