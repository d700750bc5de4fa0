package app.weldenia.data.playlist

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Identifiants Xtream Codes : [base] est l'adresse du serveur, sans « / » final. */
data class XtreamCreds(val base: String, val username: String, val password: String) {
    companion object {
        /**
         * Reads the credentials back from a provider's `<base>/get.php?username=U&password=P…` URL.
         * Any other URL, or one missing either parameter, gives null.
         */
        fun fromM3uUrl(url: String): XtreamCreds? {
            val u = url.trim().toHttpUrlOrNull() ?: return null
            if (!u.encodedPath.endsWith("/get.php")) return null
            val user = u.queryParameter("username")?.takeIf { it.isNotEmpty() } ?: return null
            val pass = u.queryParameter("password")?.takeIf { it.isNotEmpty() } ?: return null
            return XtreamCreds(url.trim().substringBefore("/get.php"), user, pass)
        }
    }
}
