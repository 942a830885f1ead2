/*
 * Error payload; no field has a default, so decoding needs all five keys.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
data class GoogleMapsErrorObject(
    val code: Int,
    val message: String,
    val errors: List<GoogleMapsErrorSubObject>,
    val status: String,
    val details: List<GoogleMapsErrorDetail>
)
