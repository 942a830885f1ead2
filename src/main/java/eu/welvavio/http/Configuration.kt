package eu.welvavio.http

/**
 * ignoreUnknownKeys: whether JSON keys that the decoded model doesn't name are skipped instead of
 * failing the decoding.
 */
class Configuration(val ignoreUnknownKeys: Boolean)
