/*
 * A kotlinx.serialization model pairing a field string with its description string; both are
 * required.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleMapsErrorField(
    val field: String,
    val description: String
)
