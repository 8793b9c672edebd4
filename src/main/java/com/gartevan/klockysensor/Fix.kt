package com.gartevan.klockysensor

/** A single location fix. */
data class Fix(
    val atMs: Long,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val inside: Boolean?,
    val battery: Double?,
    val mock: Boolean,
    /** Optional transition label; null when absent. */
    val transition: String? = null,
)
