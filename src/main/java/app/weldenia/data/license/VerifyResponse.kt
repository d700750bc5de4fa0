/*
 * Serializable reply carrying activation result, prior-activation flag and access status.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

/**
 * Missing alreadyActivated decodes as false; the other fields must be present.
 */
@Serializable
data class VerifyResponse(
    val activated: Boolean,
    val alreadyActivated: Boolean = false,
    val status: AccessStatusDto
)
