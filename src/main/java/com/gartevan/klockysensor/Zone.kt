package com.gartevan.klockysensor

/**
 * Holds one zone as an id, a latitude and longitude centre, and a radius.
 */
data class Zone(val id: String, val lat: Double, val lng: Double, val radiusM: Double)
