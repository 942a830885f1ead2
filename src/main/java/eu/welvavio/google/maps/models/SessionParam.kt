/*
 * Serializable session settings with no property defaults, so decoding fails whenever any key is
 * missing.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionParam(
    val mapType: MapType,
    val layerTypes: List<LayerType>,
    val language: String,
    val region: String
)
