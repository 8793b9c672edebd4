/*
 * Checks SightingQueue on a fresh Robolectric app: batch ordering around transitions, removal of
 * rows past the age limit, and the row cap applied on append.
 */
package com.gartevan.klockysensor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SightingQueueTest {
  private val queue = SightingQueue.get(Fixture.app())
  private fun fix(atMs: Long, transition: String? = null) = Fix(atMs, 1.0, 2.0, 5.0, true, null, false, transition)

  @Test fun batchPutsRowsFromTheLatestTransitionFirst() {
    val now = 10_000_000L
    // Generation 1 gets rows at +50, +100 (enter), +90 and +150. The generation 2 exit is left out
    // of the batch, and wipeOther(1) deletes it, leaving 4 rows.
    for ((at, t) in listOf(50L to null, 100L to "enter", 90L to null, 150L to null)) queue.append(1, "inst", fix(now + at, t))
    queue.append(2, "inst", fix(now + 200, "exit"))
    assertEquals(listOf(100L, 150L, 50L, 90L), queue.batch(1, now).map { it.atMs - now })
    queue.wipeOther(1)
    assertEquals(4, queue.count())
  }

  @Test fun batchSweepsRowsOlderThan36Hours() {
    val now = 200_000_000L
    // 129,600,000 ms is 36 h. Both rows 1 ms past it are removed by batch whatever their
    // generation, and the row exactly at the limit stays.
    queue.append(1, "inst", fix(now - 129_600_001))
    queue.append(2, "inst", fix(now - 129_600_001))
    queue.append(1, "inst", fix(now - 129_600_000))
    assertEquals(1, queue.batch(1, now).size)
    assertEquals(1, queue.count())
  }

  @Test fun appendKeepsAtMost5000RowsDroppingTheOldest() {
    for (i in 1..5000) queue.append(1, "inst", fix(1_000L + i))
    // With 5000 newer rows present, the row at 999 is itself the oldest and is dropped at once,
    // yet its key, ending in 5001 in base 36, is still returned. The next append then drops the
    // row at 1001, so the batch starts at 1002.
    val key = queue.append(1, "inst", fix(999))
    assertEquals(5000, queue.count())
    queue.append(1, "inst", fix(10_000))
    assertEquals(5000, queue.count())
    assertEquals("inst:999:" + 5001L.toString(36), key)
    assertEquals(1_002L, queue.batch(1, 20_000).first().atMs)
  }
}
