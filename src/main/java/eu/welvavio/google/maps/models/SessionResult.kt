/*
 * Serializable record of a session token, its expiry, tile size and image format.
 */
package eu.welvavio.google.maps.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionResult(
    val session: String,
    val expiry: Long,
    val tileWidth: Int,
    val imageFormat: String,
    val tileHeight: Int
)
