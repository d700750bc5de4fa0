/*
 * Serializable wrapper for a provider list; a missing providers field decodes as an empty list.
 */
package app.weldenia.data.license

import kotlinx.serialization.Serializable

@Serializable
data class ProvidersResponse(
    val providers: List<ProviderInfo> = emptyList(),
)
