package eu.welvavio.google.maps

import eu.welvavio.google.maps.models.GoogleMapsError
import eu.welvavio.google.maps.models.LayerType
import eu.welvavio.google.maps.models.MapType
import eu.welvavio.google.maps.models.SessionParam
import io.ktor.server.engine.EmbeddedServer
import java.awt.Color
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.io.readByteArray
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Timeout
import stubs.startStub

/**
 * The test body runs on a separate thread, so a blocked runBlocking call still fails after 30
 * seconds instead of hanging the build.
 */
@Timeout(30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SessionTest {
    companion object {
        private const val KEY = "test-key"
        private lateinit var stub: EmbeddedServer<*, *>
        private lateinit var shortLivedStub: EmbeddedServer<*, *>
        private val param = SessionParam(MapType.Satellite, listOf(LayerType.Roadmap), "en-US", "US")

        @JvmStatic
        @BeforeAll
        fun start() {
            stub = startStub(0, KEY, 3600)
            shortLivedStub = startStub(0, KEY, 1)
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            stub.stop()
            shortLivedStub.stop()
        }
    }

    // InternalSession reads the base URL when it is made.
    private fun <T> against(server: EmbeddedServer<*, *>, make: () -> T): T {
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        System.setProperty("google.maps.tiles.url", "http://localhost:$port")
        return make()
    }

    // z, x and y, read back from the rows of blocks that the stand-in draws on each tile.
    private fun whichTile(tile: ByteArray): List<Int> {
        val image = ImageIO.read(tile.inputStream())
        // Each block is sampled at its centre pixel (bit * 8 + 4, row * 8 + 4), and a red channel
        // above 127 counts as a 1 bit, so compression noise in a JPEG tile can't flip a bit. For z
        // = 3, blocks 0 and 1 of the first row are white, giving 1 + 2 = 3.
        return (0..2).map { row ->
            (0 until 32).sumOf { bit -> if (Color(image.getRGB(bit * 8 + 4, row * 8 + 4)).red > 127) 1 shl bit else 0 }
        }
    }

    @Test
    fun getTileReturnsTheTileOfThatColRowAndZoomWithAndWithoutTheQueue() = runBlocking {
        for (queued in listOf(true, false)) {
            val session = against(stub) { Session(KEY) }.apply { enableQueue = queued }
            // The expected list is z, x, y, so col 2, row 5 at zoom 3 must come back as (3, 2, 5).
            // This confirms that col lands in the x slot and row in the y slot.
            assertEquals(listOf(3, 2, 5), whichTile(session.getTile(col = 2, row = 5, zoomLevel = 3)!!))
            assertEquals(listOf(4, 9, 1), whichTile(session.getTile(col = 9, row = 1, zoomLevel = 4)!!))
        }
    }

    @Test
    fun getTileWithARefusedKeyThrowsIllegalStateException() = runBlocking {
        val session = against(stub) { Session("wrong-key") }
        assertFailsWith<IllegalStateException> { session.getTile(0, 0, 0) }
        Unit
    }

    @Test
    fun getTileRenewsAnExpiredSession() = runBlocking {
        val session = against(shortLivedStub) { Session(KEY) }
        session.getTile(0, 0, 0)
        delay(1500)
        assertEquals(listOf(1, 1, 0), whichTile(session.getTile(col = 1, row = 0, zoomLevel = 1)!!))
    }

    @Test
    fun internalSessionFetchesTilesWithTheSessionThatItCreated() = runBlocking {
        val internal = against(stub) { InternalSession() }
        val result = internal.createSession(KEY, param)
        assertEquals(listOf("jpeg", 256, 256), listOf(result.imageFormat, result.tileWidth, result.tileHeight))
        assertTrue(result.expiry - System.currentTimeMillis() / 1000 in 3590..3600)
        val tile = internal.getTile(KEY, result.session, row = 1, col = 0, zoomLevel = 1)
        assertEquals(listOf(1, 0, 1), whichTile(tile))
        // Both fetch paths must give byte-identical tiles.
        assertContentEquals(tile, internal.getTileAsBuffer(KEY, result.session, 1, 0, 1).readByteArray())
    }

    @Test
    fun internalSessionTurnsErrorBodiesIntoGoogleMapsError() = runBlocking {
        val internal = against(stub) { InternalSession() }
        val refused = assertFailsWith<GoogleMapsError> { internal.createSession("wrong-key", param) }
        // A refused key gets exactly one ErrorInfo detail, whose reason is API_KEY_INVALID.
        assertEquals("API_KEY_INVALID", refused.googleError.details.single().reason)
        val unknown = assertFailsWith<GoogleMapsError> { internal.getTile(KEY, "no-such-session", 0, 0, 0) }
        // An unknown session token is answered with 401 UNAUTHENTICATED rather than 404.
        assertEquals(401 to "UNAUTHENTICATED", unknown.googleError.code to unknown.googleError.status)
    }
}
