// A stand-in for the two endpoints of Google's Map Tiles API that this library calls
// (POST /v1/createSession and GET /v1/2dtiles/{z}/{x}/{y}), for machines that can't reach the
// real service. It is not part of the library; the tests and the README's example run against it.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Arguments: port, the API key that it accepts, and the session lifetime in seconds.
 */
fun main(args: Array<String>) {
    println("Map Tiles stand-in on http://localhost:${args[0]}, key ${args[1]}")
    startStub(args[0].toInt(), args[1], args[2].toLong(), wait = true)
}

/**
 * Port 0 takes a free port: engine.resolvedConnectors() tells which.
 */
fun startStub(port: Int, apiKey: String, lifetimeSeconds: Long, wait: Boolean = false): EmbeddedServer<*, *> {
    // session token -> (expiry in milliseconds since the epoch, image format)
    val sessions = ConcurrentHashMap<String, Pair<Long, String>>()
    return embeddedServer(CIO, port = port) {
        routing {
            post("/v1/createSession") {
                if (call.parameters["key"] != apiKey) return@post call.keyInvalid()
                // Only mapType is read from the request body. Language, region and layer types are
                // ignored, whereas the real service uses them for labels and overlays.
                val mapType = Json.parseToJsonElement(call.receiveText()).jsonObject["mapType"]?.jsonPrimitive?.content
                if (mapType !in listOf("roadmap", "satellite", "terrain")) {
                    val violation = buildJsonObject {
                        put("@type", "type.googleapis.com/google.rpc.BadRequest")
                        putJsonArray("fieldViolations") {
                            addJsonObject { put("field", "mapType"); put("description", "Unknown mapType: $mapType") }
                        }
                    }
                    return@post call.error(400, "INVALID_ARGUMENT", "badRequest", "Invalid mapType.", violation)
                }
                val token = UUID.randomUUID().toString()
                val expiry = System.currentTimeMillis() + lifetimeSeconds * 1000
                val format = if (mapType == "satellite") "jpeg" else "png"
                sessions[token] = expiry to format
                call.respondText(buildJsonObject {
                    put("session", token)
                    put("expiry", (expiry / 1000).toString())
                    put("tileWidth", 256)
                    put("imageFormat", format)
                    put("tileHeight", 256)
                }.toString(), ContentType.Application.Json)
            }
            get("/v1/2dtiles/{z}/{x}/{y}") {
                if (call.parameters["key"] != apiKey) return@get call.keyInvalid()
                val session = sessions[call.parameters["session"]]
                if (session == null || session.first < System.currentTimeMillis()) {
                    return@get call.error(401, "UNAUTHENTICATED", "unauthorized", "The session is unknown or expired.")
                }
                val (z, x, y) = listOf("z", "x", "y").map { call.parameters[it]!!.toIntOrNull() ?: -1 }
                val size = if (z in 0..30) 1 shl z else 0
                if (x !in 0 until size || y !in 0 until size) {
                    return@get call.error(404, "NOT_FOUND", "notFound", "Tile $z/$x/$y does not exist.")
                }
                val bytes = ByteArrayOutputStream().also { ImageIO.write(tileImage(z, x, y), session.second, it) }
                call.respondBytes(bytes.toByteArray(), ContentType("image", session.second))
            }
        }
    }.start(wait)
}

/**
 * Filled with a colour computed from z, x and y; its top three rows of 8 by 8 blocks spell z, x
 * and y in binary, lowest bit on the left, white for 1 and black for 0.
 */
private fun tileImage(z: Int, x: Int, y: Int): BufferedImage {
    // The real service returns map imagery. These tiles carry only a colour and their own
    // coordinates, so a test can check which tile it received but not what the tile shows.
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color(((z * 31 + x) * 131 + y) * 2654435761L.toInt() ushr 8)
    graphics.fillRect(0, 0, 256, 256)
    for ((row, value) in listOf(z, x, y).withIndex()) {
        for (bit in 0 until 32) {
            graphics.color = if ((value shr bit) and 1 == 1) Color.WHITE else Color.BLACK
            graphics.fillRect(bit * 8, row * 8, 8, 8)
        }
    }
    graphics.dispose()
    return image
}

private suspend fun ApplicationCall.keyInvalid() = error(
    400, "INVALID_ARGUMENT", "badRequest", "API key not valid. Please pass a valid API key.",
    buildJsonObject {
        put("@type", "type.googleapis.com/google.rpc.ErrorInfo")
        put("reason", "API_KEY_INVALID")
        put("domain", "googleapis.com")
        putJsonObject("metadata") { put("service", "tile.googleapis.com") }
    }
)

private suspend fun ApplicationCall.error(code: Int, status: String, reason: String, message: String, detail: JsonObject? = null) {
    val body = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
            putJsonArray("errors") {
                addJsonObject { put("message", message); put("domain", "global"); put("reason", reason) }
            }
            put("status", status)
            put("details", JsonArray(listOfNotNull(detail)))
        }
    }
    respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(code))
}
