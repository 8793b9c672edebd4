/*
 * Computes the burst window and the keep-running decision from the values passed in, calling only
 * Prereqs.checkStore and WindowSelector.inWindow.
 */
package com.gartevan.klockysensor

/**
 * [SensorService]'s per-tick decisions as pure, Android-free functions.
 */
object ServicePolicy {

    /** Length of a geofence-triggered burst. */
    const val BURST_MS = 120_000L

    /**
     * Compared with the service intent's trigger extra; any other value, including null, leaves
     * the burst unchanged.
     */
    const val TRIGGER_GEOFENCE = "geofence"

    /** Only a geofence start opens a burst; re-triggers extend it, never shrink it. */
    fun burstUntil(trigger: String?, now: Long, current: Long): Long =
        if (trigger == TRIGGER_GEOFENCE) maxOf(current, now + BURST_MS) else current

    /**
     * Strict comparison: at now == burstUntilMs the burst is over, and a burstUntilMs of 0 is
     * never wanted for positive times.
     */
    fun burstWanted(burstUntilMs: Long, now: Long): Boolean = now < burstUntilMs

    /**
     * The service's per-tick question, decided from the secure record and the config.
     * Returns the current close instant to keep running, or null to stop: when the stored
     * generation is no longer [generation], the owner is not `armed`, the store check fails,
     * or no window is open.
     */
    fun tickCloseMs(s: SecureState, cfg: SensorConfig?, generation: Int, now: Long): Long? {
        // Generation and phase are checked before the store and the window, so a superseded
        // service stops even while a window is still open.
        if (s.generation != generation || s.owner?.phase != "armed") return null
        if (Prereqs.checkStore(s, now) != null) return null
        return WindowSelector.inWindow(cfg, now)?.closeMs
    }
}
