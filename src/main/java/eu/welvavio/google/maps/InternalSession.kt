/*
 * Fetches 2D map tiles and creates tile sessions over HTTP, using one client per instance and a
 * base URL read once at construction. createSession posts a JSON parameter object and decodes the
 * reply. getTile and getTileAsBuffer send the key and session string as query parameters. Any
 * non-success status is decoded as SessionErrorResult and thrown as GoogleMapsError.
 */
package eu.welvavio.google.maps

import eu.welvavio.google.maps.models.GoogleMapsError
import eu.welvavio.google.maps.models.SessionErrorResult
import eu.welvavio.google.maps.models.SessionParam
import eu.welvavio.google.maps.models.SessionResult
import eu.welvavio.http.Configuration
import eu.welvavio.http.createClient

import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.toByteArray

import kotlinx.io.Buffer

class InternalSession {
    private val client = createClient { Configuration(true) }

    // The service's base URL; the system property points the library at a stand-in.
    private val baseUrl = System.getProperty("google.maps.tiles.url", "https://tile.googleapis.com")

    private fun getTileUrl(apiKey: String, session: String, row: Int, col: Int, zoomLevel: Int): String {
        // The path puts zoom first, then column, then row, so row 3, col 5, zoom 2 gives
        // /v1/2dtiles/2/5/3.
        return "$baseUrl/v1/2dtiles/$zoomLevel/$col/$row?key=$apiKey&session=$session"
    }

    suspend fun getTile(apiKey: String, session: String, row: Int, col: Int, zoomLevel: Int): ByteArray {
        val uri = getTileUrl(apiKey, session, row, col, zoomLevel)
        val response = client.get {
            url(uri)
        }
        if (response.status.isSuccess()) {
            // Reads the whole tile body into memory before returning.
            return response.bodyAsChannel().toByteArray()
        } else {
            // If the error body does not decode as SessionErrorResult, this call throws its own
            // exception instead of GoogleMapsError.
            val error = response.body<SessionErrorResult>()
            throw GoogleMapsError(error.error)
        }
    }

    suspend fun getTileAsBuffer(apiKey: String, session: String, row: Int, col: Int, zoomLvl: Int): Buffer {
        val result = getTile(apiKey, session, row, col, zoomLvl)
        // apply returns the buffer after the write, so it holds exactly the tile bytes.
        return Buffer().apply {
            write(result)
        }
    }

    suspend fun createSession(apiKey: String, param: SessionParam): SessionResult {
        val uri = "$baseUrl/v1/createSession?key=$apiKey"

        val response = client.post {
            url(uri)
            // Declares the request body as JSON, which determines how setBody encodes param.
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)

            setBody(param)
        }

        if (response.status.isSuccess()) {
            return response.body<SessionResult>()
        } else {
            val error = response.body<SessionErrorResult>()
            throw GoogleMapsError(error.error)
        }
    }
}
