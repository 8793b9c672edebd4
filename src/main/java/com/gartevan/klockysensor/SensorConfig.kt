package com.gartevan.klockysensor

/**
 * The parsed sensor config. **Pure** — no `android.*`.
 *
 * [raw] is the accepted JSON body with the `rotation` member removed, so it can be
 * stored and re-parsed later via [SensorConfigJson].
 */
data class SensorConfig(
    val enabled: Boolean,
    val reason: String?,
    val version: String,
    val expiresAtMs: Long,
    val mode: String,
    val employeeUu: String,
    /** currently-live window, if any. */
    val window: Window?,
    /** scheduled next window; null when none upcoming. */
    val nextWindow: Window?,
    val cadence: Cadence,
    /** metres. */
    val accuracyGateM: Double,
    val revoteMaxAccuracyM: Double,
    val rotation: Rotation?,
    /** accepted body without `rotation`, JSON. */
    val raw: String,
) {
    /** Expired iff `now > expires_at`. */
    fun isExpired(nowMs: Long): Boolean = nowMs > expiresAtMs
}
