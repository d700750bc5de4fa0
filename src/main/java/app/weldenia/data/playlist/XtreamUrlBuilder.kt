package app.weldenia.data.playlist

import java.net.URLEncoder

object XtreamUrlBuilder {
    /**
     * The provider's M3U URL for these credentials. A host typed without scheme gets http://, and
     * trailing slashes are dropped.
     */
    fun buildM3uUrl(host: String, user: String, pass: String): String {
        val h = host.trim().trimEnd('/')
        val base = if (h.contains("://")) h else "http://$h"
        val u = URLEncoder.encode(user.trim(), "UTF-8")
        val p = URLEncoder.encode(pass.trim(), "UTF-8")
        return "$base/get.php?username=$u&password=$p&type=m3u_plus&output=ts"
    }
}
