/*
 * A kotlinx.serialization model holding one required service string.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleMapsErrorMetadata(
    val service: String
)
