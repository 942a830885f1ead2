/*
 * Checks that TileUrl puts zoom, col and row into the path in that order, with the key and session
 * in the query.
 */
package eu.welvavio.google.maps

import kotlin.test.Test
import kotlin.test.assertEquals

class TileUrlTest {
    @Test
    fun pathIsZoomColRowWithKeyAndSessionInTheQuery() {
        assertEquals(
            "https://tile.googleapis.com/v1/2dtiles/2/5/3?key=K&session=S",
            TileUrl("K", "S").buildUrl(row = 3, col = 5, zoomLvl = 2)
        )
    }
}
