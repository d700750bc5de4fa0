/*
 * Maps a server AccessStatusDto into the license state used to decide whether playing is allowed.
 */
package app.weldenia.data.license

/** État de licence mappé depuis le serveur. */
data class LicenseState(
    val deviceId: String,
    val access: AccessState,
    val licensed: Boolean,
    val trialDaysLeft: Int,
) {
    val canPlay: Boolean get() = access == AccessState.ACTIVE || access == AccessState.TRIAL

    companion object {
        /**
         * Unknown or differently cased access strings fall back to EXPIRED, which makes canPlay
         * false.
         */
        fun from(dto: AccessStatusDto) = LicenseState(
            deviceId = dto.deviceId,
            access = runCatching { AccessState.valueOf(dto.access) }.getOrDefault(AccessState.EXPIRED),
            licensed = dto.licensed,
            trialDaysLeft = dto.trialDaysLeft,
        )
    }
}
