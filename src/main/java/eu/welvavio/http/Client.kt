package eu.welvavio.http

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * An HttpClient on the CIO engine that encodes and decodes JSON bodies with kotlinx.serialization.
 */
fun createClient(configuration: () -> Configuration): HttpClient {
    val config = configuration()
    return HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = config.ignoreUnknownKeys })
        }
    }
}
