/*
 * Serializable map type whose single Satellite value is encoded as the string "satellite".
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MapType {
    @SerialName("satellite")
    Satellite
}
