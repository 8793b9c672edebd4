package com.gartevan.klockysensor

/**
 * An old bearer token kept until it expires.
 *
 * `expiresAtMs` is the time at which the old token stops being valid.
 */
data class Rotation(val token: String, val expiresAtMs: Long)
