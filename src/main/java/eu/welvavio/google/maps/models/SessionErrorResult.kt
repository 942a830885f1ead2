/*
 * Serializable wrapper that holds a single error object under the key "error".
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionErrorResult(val error: GoogleMapsErrorObject)
