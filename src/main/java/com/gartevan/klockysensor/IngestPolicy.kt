/*
 * Stateless helpers that map a geofence transition code to an enter or exit label, pick the
 * capture time of a fix, and judge its age against a clock value the caller passes in.
 */
package com.gartevan.klockysensor

/**
 * Pure decisions about what is a real enter/exit and how a fix is timed.
 *
 *  - The location fix timestamp is used as the capture instant.
 *  - A fix older than MAX_FIX_AGE_MS counts as stale.
 *  - A fix dated beyond now + FUTURE_CLAMP_MS is clamped to now.
 */
object IngestPolicy {
    /** A fix older than this is stale. */
    const val MAX_FIX_AGE_MS = 600_000L

    /** GMS geofence transition codes. */
    const val GMS_ENTER = 1
    const val GMS_EXIT = 2
    /**
     * Dwell has no case in transitionOf, so it yields null like any unknown code.
     */
    const val GMS_DWELL = 4

    /** How far in the future a fix may be dated before it is replaced by now. */
    const val FUTURE_CLAMP_MS = 30_000L

    /** Maps a GMS transition code to "enter" or "exit"; any other code is null. */
    fun transitionOf(gmsTransition: Int): String? = when (gmsTransition) {
        GMS_ENTER -> "enter"
        GMS_EXIT -> "exit"
        else -> null
    }

    /** The location's own time, unless missing or too far ahead of now. */
    fun captureAt(locationTimeMs: Long, nowMs: Long): Long =
        if (locationTimeMs > 0 && locationTimeMs <= nowMs + FUTURE_CLAMP_MS) {
            // Example: with now 100000, a fix at 120000 is within the 30000 slack and kept, while
            // 140000 is replaced.
            locationTimeMs
        } else {
            // Reached for zero or negative times and for times past the slack.
            nowMs
        }

    /** True when the fix is older than [MAX_FIX_AGE_MS]. */
    fun isStale(locationTimeMs: Long, nowMs: Long): Boolean =
        locationTimeMs > 0 && nowMs - locationTimeMs > MAX_FIX_AGE_MS
}
