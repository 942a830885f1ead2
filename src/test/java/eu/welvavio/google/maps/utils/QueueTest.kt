/*
 * Checks that Queue runs the blocks posted to it one after another in posting order, and hands
 * each block's result back to its own caller. A block's exception must reach only the caller that
 * posted it, while the blocks after it still run.
 */
package eu.welvavio.google.maps.utils

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

class QueueTest {
    @Test
    @Timeout(10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun blocksRunInPostedOrderAndAFailureReachesOnlyItsCaller() = runBlocking {
        val queue = Queue()
        val ran = mutableListOf<Int>()
        // Earlier blocks wait longer, so blocks that overlapped would finish in reverse order.
        val results = (0..3).map { i ->
            async(start = CoroutineStart.UNDISPATCHED) {
                runCatching {
                    queue.execute {
                        delay(40L * (4 - i))
                        ran.add(i)
                        if (i == 1) throw IllegalArgumentException("block 1")
                        i * 10
                    }
                }
            }
        }.awaitAll()
        assertEquals(listOf(0, 1, 2, 3), ran)
        // Block 1's failure gives null here, while blocks 2 and 3 still return 20 and 30.
        assertEquals(listOf(0, null, 20, 30), results.map { it.getOrNull() })
        assertIs<IllegalArgumentException>(results[1].exceptionOrNull())
        queue.cancel()
    }
}
