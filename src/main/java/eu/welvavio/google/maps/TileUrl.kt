/*
 * Builds tile request URLs from a fixed key and session token, placing zoom, column and row in the
 * path.
 */
package eu.welvavio.google.maps

class TileUrl(
    private val apiKey: String,
    private val session: String
) {
    fun buildUrl(row: Int, col: Int, zoomLvl: Int): String {
        val path = "$zoomLvl/$col/$row"
        return "https://tile.googleapis.com/v1/2dtiles/$path?key=$apiKey&session=$session"
    }
}
