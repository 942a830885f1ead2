/*
 * Layer enum whose only constant, Roadmap, serializes as the string layerRoadmap.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LayerType {
    @SerialName("layerRoadmap") Roadmap
}
