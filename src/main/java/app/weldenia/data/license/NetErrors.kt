/*
 * Turns a network or HTTP failure into a French message for the user, using a single when on the
 * exception type.
 */
package app.weldenia.data.license

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

/** Traduit les erreurs réseau/HTTP en message lisible pour l'utilisateur. */
object NetErrors {
    /**
     * The first matching branch wins; UnknownHostException, SocketTimeoutException,
     * ConnectException and SSLException all extend IOException, so the IOException case must stay
     * below them.
     */
    fun friendly(e: Throwable): String = when (e) {
        is UnknownHostException -> "Pas de connexion Internet. Vérifie ton réseau, puis réessaie."
        is SocketTimeoutException -> "Le serveur met trop de temps à répondre. Réessaie."
        is ConnectException -> "Serveur injoignable. Vérifie ta connexion, puis réessaie."
        is SSLException -> "Connexion sécurisée refusée par le serveur (TLS obsolète). " +
            "Si possible, utilise l'URL en http:// au lieu de https://."
        is HttpException -> "Le serveur a renvoyé une erreur (${e.code()}). Réessaie plus tard."
        is IOException -> "Erreur réseau. Vérifie ta connexion, puis réessaie."
        else -> "Une erreur est survenue. Réessaie."
    }
}
