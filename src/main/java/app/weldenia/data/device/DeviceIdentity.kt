package app.weldenia.data.device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings

import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale

/**
 * Collects the physical-device fingerprint. The raw fingerprint is hashed (SHA-256) so the
 * raw hardware-derived id is never exposed.
 */
object DeviceIdentity {

    /**
     * Derives a stable, hashed fingerprint from the ANDROID_ID and a per-install UUID.
     */
    fun fingerprint(context: Context, installUuid: String): String {
        // ANDROID_ID is stable per (app-signing-key, user, device) on API 26+.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // A missing ANDROID_ID becomes empty, leaving the seed as ":<uuid>". The fingerprint then
        // varies only with the install UUID.
        val seed = "$androidId:$installUuid"
        return sha256(seed)
    }

    /** Best-effort model descriptor. Never fabricated – derived only from real Build values. */
    fun model(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** App version string, hard-coded. */
    fun appVersion(): String = "1.0.0"

    /**
     * Platform detection for client metadata.
     * Returns "androidtv" when the device reports TV UI mode, otherwise "android".
     */
    fun platform(context: Context): String {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // If the service is unavailable, the cast yields null, the comparison is false, and the
        // result is "android".
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        return if (isTv) "androidtv" else "android"
    }

    /**
     * Best-effort MAC address. Modern Android (6.0+) returns null/"02:00:00:00:00:00" for privacy
     * reasons on most interfaces. We attempt it but never fail if unavailable.
     */
    fun bestEffortMac(): String? = runCatching {
        // A null interface enumeration or a SocketException is caught by runCatching and returns
        // null.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .firstOrNull { it.name in MAC_INTERFACES && it.hardwareAddress != null }
            ?.hardwareAddress
            ?.joinToString(":") { byte -> "%02X".format(Locale.US, byte.toInt() and 0xFF) }
    }.getOrNull()

    private val MAC_INTERFACES = setOf("eth0", "wlan0")

    private fun sha256(input: String): String {
        // 32 digest bytes give a 64-character lowercase hex string.
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(Locale.US, it) }
    }
}
