/*
 * Groups the four timing values, all in seconds, with a fallback set for when no configuration
 * provides one.
 */
package com.gartevan.klockysensor

/** The server dials: in-window interval, idle interval, upload interval, and quiet exit, in seconds. */
data class Cadence(
    val inWindowS: Int,
    val idleS: Int,
    val uploadS: Int,
    val quietExitS: Int,
) {
    /**
     * Defaults: 60 s in window, 900 s idle, 60 s upload, 1200 s quiet exit.
     */
    companion object {
        /** Used when no configuration supplies a cadence. */
        val DEFAULT = Cadence(
            inWindowS = 60,
            idleS = 15 * 60,
            uploadS = 60,
            quietExitS = 20 * 60,
        )
    }
}
