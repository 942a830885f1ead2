package eu.welvavio.google.maps.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of an error's details: only "@type" is required. An ErrorInfo detail carries reason,
 * domain and metadata; a BadRequest detail carries fieldViolations.
 */
@ConsistentCopyVisibility
@Serializable
data class GoogleMapsErrorDetail internal constructor(
    @SerialName("@type")
    val type: String,
    val reason: String? = null,
    val domain: String? = null,
    internal val metadata: GoogleMapsErrorMetadata? = null,
    internal val fieldViolations: List<GoogleMapsErrorField>? = null
)
