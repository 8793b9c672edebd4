/*
 * Assembles a status snapshot from the secure store, the stored facts, the outbox count and
 * caller-supplied flags, then flattens it into a string-keyed map. from parses the stored config
 * once and uses it for the version, the disabled reason and the time window. The other fields are
 * copied from secure state or facts. toMap is the only conversion step.
 */
package com.gartevan.klockysensor

/**
 * Status snapshot assembled from the secure store, the facts and the outbox count.
 * Pure: [from] is a total function of its inputs.
 *
 * [lastUploadMs] is null until a first successful upload has been recorded.
 */
data class Health(
    val supported: Boolean,
    val configured: Boolean,
    val generation: Int,
    val phase: String?,
    val version: String?,
    val configReason: String?,
    val registered: Boolean,
    val serviceRunning: Boolean,
    val lastFixMs: Long?,
    val lastInsideMs: Long?,
    val lastUploadMs: Long?,
    val queued: Int,
    val dark: String?,
    val windowStartMs: Long?,
    val windowEndMs: Long?,
    val armedSinceMs: Long?,
    val lastBootHandledMs: Long?,
    val bootMs: Long?,
) {
    /**
     * Every millisecond timestamp is widened to Double, while Int, Boolean and String values pass
     * through unchanged. A null field stays in the map as a key with a null value rather than
     * being left out.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "supported" to supported,
        "configured" to configured,
        "generation" to generation,
        "phase" to phase,
        "version" to version,
        "configReason" to configReason,
        "registered" to registered,
        "serviceRunning" to serviceRunning,
        "lastFixMs" to lastFixMs?.toDouble(),
        "lastInsideMs" to lastInsideMs?.toDouble(),
        "lastUploadMs" to lastUploadMs?.toDouble(),
        "queued" to queued,
        "dark" to dark,
        "windowStartMs" to windowStartMs?.toDouble(),
        "windowEndMs" to windowEndMs?.toDouble(),
        "armedSinceMs" to armedSinceMs?.toDouble(),
        "lastBootHandledMs" to lastBootHandledMs?.toDouble(),
        "bootMs" to bootMs?.toDouble(),
    )

    companion object {
        // nowMs only affects window selection. bootMs is not derived here and is reported exactly
        // as passed, null when omitted.
        fun from(
            secure: SecureState,
            facts: Facts,
            queued: Int,
            supported: Boolean,
            serviceRunning: Boolean,
            nowMs: Long = System.currentTimeMillis(),
            bootMs: Long? = null,
        ): Health {
            // With no stored config JSON, config is null, so version, configReason and both window
            // bounds all come out null.
            val config = secure.configJson?.let { SensorConfigJson.parseStored(it) }
            // The window that select returns for nowMs takes priority. Only when it returns null
            // is upcoming asked, so the window bounds show either the current window or the next
            // one.
            val window = WindowSelector.select(config, nowMs) ?: WindowSelector.upcoming(config, nowMs)
            // Configured only when owner, config and credential are all present.
            val configured = secure.owner != null && secure.configJson != null && secure.credential != null
            // configured checks for the raw configJson, not the parsed config, so stored JSON
            // counts even when parsing gives null. configReason is set only for a parsed config
            // whose enabled is not true: with enabled=true it is null, with enabled=false and
            // reason "x" it is "x".
            return Health(
                supported = supported,
                configured = configured,
                generation = secure.generation,
                phase = secure.owner?.phase,
                version = config?.version,
                configReason = if (config?.enabled == true) null else config?.reason,
                registered = facts.registered,
                serviceRunning = serviceRunning,
                lastFixMs = facts.lastFixMs,
                lastInsideMs = facts.lastInsideMs,
                lastUploadMs = facts.lastUploadMs,
                queued = queued,
                dark = facts.dark,
                windowStartMs = window?.startMs,
                windowEndMs = window?.endMs,
                armedSinceMs = facts.armedSinceMs,
                lastBootHandledMs = facts.lastBootHandledMs,
                bootMs = bootMs,
            )
        }
    }
}
