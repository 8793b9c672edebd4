package com.gartevan.klockysensor

/** The resolved clocking window for a day. */
data class Window(
    val day: String,
    val ruleId: Long,
    val startMs: Long,
    val endMs: Long,
    val closeMs: Long,
    val shiftStartMs: Long,
    val shiftEndMs: Long,
    val zones: List<Zone>,
)
