/*
 * Serializable code with a lifetime in seconds; expiresInSec defaults to 600 when the decoded
 * input omits it.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class TransferCreateResponse(
    val code: String,
    val expiresInSec: Long = 600L,
)
