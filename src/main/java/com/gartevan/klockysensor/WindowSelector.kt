/*
 * Chooses which stored window applies at a given instant. select prefers today's window until its
 * close, and only then the next window. inWindow narrows that choice to instants between a
 * window's start and its close. upcoming looks for a window that has not started yet.
 */
package com.gartevan.klockysensor

/** Picks the relevant window from the stored config; nothing is selected while the config is disabled. */
object WindowSelector {
    /** The selected window, if the capture instant lies within [start, close]. */
    fun inWindow(stored: SensorConfig?, nowMs: Long): Window? {
        val w = select(stored, nowMs) ?: return null
        // select may return today's window before it starts, so the start check is what excludes
        // those early instants.
        return if (nowMs in w.startMs..w.closeMs) w else null
    }

    /**
     * Today's window while its close is still ahead, else the next window if [nowMs] lies within it.
     * Null when disabled or neither applies.
     */
    fun select(stored: SensorConfig?, nowMs: Long): Window? {
        if (stored == null || !stored.enabled) return null
        val today = stored.window
        // Only the close is compared here, so today's window is chosen at any time up to and
        // including its close, even before it starts.
        if (today != null && nowMs <= today.closeMs) return today
        val tmrw = stored.nextWindow
        // After today's window has closed, the next window counts only once now is already inside
        // its start-to-close range.
        return if (tmrw != null && nowMs in tmrw.startMs..tmrw.closeMs) tmrw else null
    }

    /**
     * The first stored window that has not started yet (today's, else the next one). Null when
     * disabled or no such window is stored.
     */
    fun upcoming(stored: SensorConfig?, nowMs: Long): Window? {
        if (stored == null || !stored.enabled) return null
        val today = stored.window
        // Today's window is preferred; the next window is chosen only when today's has already
        // started or is absent.
        if (today != null && nowMs < today.startMs) return today
        val tmrw = stored.nextWindow
        if (tmrw != null && nowMs < tmrw.startMs) return tmrw
        return null
    }
}
