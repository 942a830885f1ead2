/*
 * Sub-error entry; reason is required, and an absent message or domain decodes as null.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
data class GoogleMapsErrorSubObject(
    val message: String? = null,
    val domain: String? = null,
    val reason: String
)
