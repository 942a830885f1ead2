// The README's example: fetches each zoom/col/row given after the API key with Session.getTile
// and writes it to a file in the current folder.
package example

import eu.welvavio.google.maps.Session
import java.io.File
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val session = Session(args[0])
    for (tile in args.drop(1)) {
        val (zoom, col, row) = tile.split("/").map { it.toInt() }
        val file = File("tile-$zoom-$col-$row.jpg")
        file.writeBytes(session.getTile(col, row, zoom)!!)
        println("${file.name}: ${file.length()} bytes")
    }
}
