/*
 * Holds the server-issued token, its expiry time in milliseconds and a usable flag.
 */
package com.gartevan.klockysensor

/** The opaque server-issued credential and the expiry it was issued with. */
data class Credential(
    val token: String,
    val expiresAtMs: Long,
    val usable: Boolean,
) {
    /**
     * Expiry is inclusive: when nowMs equals expiresAtMs the credential already counts as expired.
     */
    fun isExpired(nowMs: Long): Boolean = nowMs >= expiresAtMs
}
