package app.weldenia.data.license

import kotlinx.serialization.Serializable

/** GET /api/v1/payments/pricing. */
@Serializable
data class PricingDto(
    val single: TierPriceDto,
    val household: TierPriceDto,
)
