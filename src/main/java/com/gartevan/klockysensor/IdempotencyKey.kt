/*
 * Builds the key an event is sent under from a truncated installation id, the capture time and a
 * sequence number.
 */
package com.gartevan.klockysensor

/**
 * The key each event is sent under:
 *
 *   installation_id(first 8 chars):captured_at_ms:seq     (seq base-36, via toString(36))
 *
 * An empty installation id is replaced by `noinst`.
 */
object IdempotencyKey {
    /** Maximum key length. */
    const val MAX_LEN = 64

    /**
     * Example: ("abcdef123", 1000, 35) yields "abcdef12:1000:z".
     */
    fun build(installationId: String, atMs: Long, seq: Long): String =
        installationId.take(8).ifEmpty { "noinst" } + ":" + atMs + ":" + seq.toString(36)
}
