/*
 * Decides which queued sighting rows to send, retry or shed, returning rows or ids and never
 * touching storage. batch picks in-age rows of one generation, with rows at or after the latest
 * transition first. afterKeep counts an attempt on each sent row and splits off those at the
 * limit. evictIds and expiredIds trim by count and by age, and batch and evictIds share one total
 * atMs-then-id order.
 */
package com.gartevan.klockysensor

import kotlin.Pair

/**
 * The offline-queue policy: batch selection, attempt counting and give-up, cap eviction and age
 * expiry.
 *
 * Pure Kotlin with no Android dependency; it only decides which rows to send or shed.
 */
object QueuePolicy {

    /** The `queue` row cap. Above it the OLDEST rows are shed. */
    const val CAP = 5000

    /** A row is shed once it is older than this. */
    const val MAX_AGE_MS = 36L * 60L * 60L * 1000L // 36 h

    /** A row that fails to send this many times is shed, not retried forever. */
    const val MAX_ATTEMPTS = 20

    /** Rows taken per flush batch. */
    const val BATCH = 500

    /** The pivot — the latest transition's time, or `null` when there is none. */
    fun pivot(rows: List<SightingRow>): Long? = rows.filter { it.transition != null }.maxOfOrNull { it.atMs }

    /** The total drain order both [batch] and [evictIds] follow: oldest `atMs`, `id` on a tie. */
    private val oldestFirst: Comparator<SightingRow> = compareBy({ it.atMs }, { it.id })

    /**
     * The next batch to send: only rows of [generation], never a row past the age tier
     * ([nowMs] − [MAX_AGE_MS]).
     *
     * Among the in-age rows, every post-pivot row sorts before every pre-pivot row (each group keeps
     * `atMs`/`id` order), so the newest transitions are not held behind a long backlog. With no
     * transition the whole list is plain `atMs`/`id` order.
     */
    fun batch(rows: List<SightingRow>, generation: Int, nowMs: Long, limit: Int = BATCH): List<SightingRow> {
        // The age test is inclusive, so a row exactly MAX_AGE_MS old is still sent, while
        // expiredIds sheds only strictly older rows.
        val eligible = rows.filter { it.generation == generation && nowMs - it.atMs <= MAX_AGE_MS }
        // The pivot comes from eligible rows only, so a transition in another generation or past
        // the age tier doesn't reorder anything.
        val pivot = pivot(eligible)
        // False sorts before true. With pivot 100, rows at 50, 100 and 150 come out as 100, 150,
        // 50, and a row at the pivot counts as post-pivot.
        val transitionsFirst = compareBy<SightingRow> { pivot != null && it.atMs < pivot }.then(oldestFirst)
        return eligible.sortedWith(transitionsFirst).take(limit)
    }

    /**
     * The post-batch reconciliation: bump `attempts` for the kept [sent] and shed the ones that hit
     * the give-up [MAX_ATTEMPTS], keeping the rest for retry. Returns the retained rows (attempts
     * bumped) and the ids to shed.
     */
    fun afterKeep(sent: List<SightingRow>): Pair<List<SightingRow>, List<Long>> {
        val bumped = sent.map { it.copy(attempts = it.attempts + 1) }
        // The two filters are complements, so each bumped row lands in exactly one list: 19
        // attempts become 20 and are shed, while 18 become 19 and are kept.
        return bumped.filter { it.attempts < MAX_ATTEMPTS } to
            bumped.filter { it.attempts >= MAX_ATTEMPTS }.map { it.id }
    }

    /**
     * The ids to shed so the count fits [cap] — the OLDEST first, by `atMs` then `id`. Empty when
     * within the cap.
     */
    fun evictIds(rows: List<SightingRow>, cap: Int = CAP): List<Long> {
        // For example, 5003 rows with cap 5000 give over = 3, so the three oldest ids are shed.
        val over = rows.size - cap
        if (over <= 0) return emptyList()
        // Ties on atMs fall back to id so the eviction order is total.
        return rows.sortedWith(oldestFirst).take(over).map { it.id }
    }

    /** The ids past the age tier ([nowMs] − [MAX_AGE_MS]). */
    fun expiredIds(rows: List<SightingRow>, nowMs: Long): List<Long> =
        rows.filter { nowMs - it.atMs > MAX_AGE_MS }.map { it.id }
}
