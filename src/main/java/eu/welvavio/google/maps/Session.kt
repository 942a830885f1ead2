/*
 * Fetches map tiles through a session that is created on first use and renewed once when a tile
 * request fails with HTTP 401. getTile calls internalGetTile, which calls createSession when no
 * session is held. createSession stores its result in session, going through queue.execute only
 * while enableQueue is true.
 */
package eu.welvavio.google.maps

import eu.welvavio.google.maps.models.GoogleMapsError
import eu.welvavio.google.maps.models.LayerType
import eu.welvavio.google.maps.models.MapType
import eu.welvavio.google.maps.models.SessionParam
import eu.welvavio.google.maps.models.SessionResult
import eu.welvavio.google.maps.utils.Queue
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException

class Session(private val apiKey: String) {
    internal var enableQueue = true
    internal var invalidSessionByDefault = false

    private val queue = Queue()

    private var session: SessionResult? = null
        get() = field ?: if (invalidSessionByDefault) {
            SessionResult(
                "",
                0L,
                0,
                "jpeg",
                tileHeight = 0
            )
        } else {
            null
        }

    val internalSession: InternalSession = InternalSession()

    suspend fun getTile(col: Int, row: Int, zoomLevel: Int): ByteArray? {
        return internalGetTile(col, row, zoomLevel, true)
    }

    private suspend fun internalGetTile(col: Int, row: Int, zoomLevel: Int, retry: Boolean): ByteArray? {
        if (session == null) {
            if (createSession() == null) {
                throw IllegalStateException("Can't' create session")
            }
        }

        return try {
            // The non-null assertion relies on the check above or on the getter's placeholder.
            internalSession.getTile(apiKey, session!!.session, row, col, zoomLevel)
        } catch (err: GoogleMapsError) {
            // an expired session is renewed once, then the request is retried
            if (retry && err.googleError.code == HttpStatusCode.Unauthorized.value) {
                if (createSession() == null) {
                    throw IllegalStateException("Can't' create session")
                }

                // Passing false means a second 401 is rethrown instead of renewing again.
                internalGetTile(col, row, zoomLevel, false)
            } else {
                throw err
            }
        }
    }

    /**
     * Any failure but cancellation is printed and raised as IllegalStateException with it as cause.
     */
    private suspend fun createSession(): SessionResult? {
        return try {
            session = when {
                !enableQueue -> internalSession.createSession(
                    apiKey,
                    SessionParam(
                        MapType.Satellite,
                        listOf(
                            LayerType.Roadmap
                        ),
                        "en-US",
                        "US"
                    )
                )

                else -> queue.execute { internalSession.createSession(
                    apiKey,
                    SessionParam(
                        MapType.Satellite,
                        listOf(
                            LayerType.Roadmap
                        ),
                        "en-US",
                        "US"
                    )
                ) }
            }

            // Read back through the getter, so a null result becomes the placeholder when
            // invalidSessionByDefault is set.
            session
        } catch (err: CancellationException) {
            // Cancellation is rethrown unwrapped so coroutine cancellation still propagates to the
            // caller.
            throw err
        } catch (err: Throwable) {
            err.printStackTrace()
            throw IllegalStateException("Can't' create session", err)
        }
    }
}
