package com.gartevan.klockysensor

data class SightingRow(
    val id: Long,
    val generation: Int,
    val atMs: Long,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double?,
    val inside: Boolean?,
    val battery: Double?,
    val mock: Boolean,
    val key: String,
    val attempts: Int,
    val transition: String? = null,
)
