/*
 * Holds a device's access and licence status for serialization.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

/**
 * Only deviceId, access and licensed must appear when decoding; other fields take their defaults.
 */
@Serializable
data class AccessStatusDto(
    val deviceId: String,
    val access: String,
    val licensed: Boolean,
    val trialEndsAt: String? = null,
    val trialDaysLeft: Int = 0,
    val maxDevices: Int = 1,
    val seatsUsed: Int = 0,
    val activationCode: String? = null,
)
