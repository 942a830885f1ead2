package eu.welvavio.google.maps.models

/**
 * Thrown when the service answers with an error body; googleError holds that body's error.
 */
class GoogleMapsError(val googleError: GoogleMapsErrorObject) : Exception(googleError.message)
