/*
 * Carries the outcome of config parsing: either a validated SensorConfig, or a refusal with a
 * contract code and a text detail that ConfigFetcher maps to a dark reason.
 */
package com.gartevan.klockysensor

/**
 * Result of parsing and validating a sensor-config payload.
 */
sealed class ConfigParse {

    data class Ok(val config: SensorConfig) : ConfigParse()

    /**
     * The body was not acceptable. [reason] is a contract code such as
     * [WRONG_OWNER], [INVALID] or [EXPIRED]; [detail] says what was wrong.
     */
    data class Refused(val reason: String, val detail: String) : ConfigParse()

    companion object {
        const val WRONG_OWNER = "wrong_owner"
        const val INVALID = "invalid_config"
        const val EXPIRED = "config_expired"
    }
}
