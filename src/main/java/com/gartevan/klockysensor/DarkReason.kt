/*
 * Defines the string codes for each reason the engine can be dark, as configuration and credential
 * states followed by device and platform conditions, along with a list of all of them and a
 * mapping from config rejection reasons.
 */
package com.gartevan.klockysensor

/** Closed vocabulary of dark states. */
object DarkReason {
    const val NOT_CONFIGURED = "not_configured"
    const val CONFIG_EXPIRED = "config_expired"
    const val CREDENTIAL_EXPIRED = "credential_expired"

    /**
     * NATIVE_OFF is the only reason fromConfigReason can return, whether it is given "flag_off" or
     * this value itself.
     */
    const val NATIVE_OFF = "native_off"
    const val PERMISSION_FINE = "permission_fine"
    const val PERMISSION_BACKGROUND = "permission_background"
    const val NOTIFICATIONS_OFF = "notifications_off"
    const val FGS_REFUSED = "fgs_refused"
    const val GMS_MISSING = "gms_missing"
    const val REGISTRATIONS_LOST = "registrations_lost"

    /**
     * ALL holds each of the ten constants once, in declaration order; nothing builds this list
     * automatically, so a new reason must be added here by hand.
     */
    val ALL: List<String> = listOf(
        NOT_CONFIGURED,
        CONFIG_EXPIRED,
        CREDENTIAL_EXPIRED,
        NATIVE_OFF,
        PERMISSION_FINE,
        PERMISSION_BACKGROUND,
        NOTIFICATIONS_OFF,
        FGS_REFUSED,
        GMS_MISSING,
        REGISTRATIONS_LOST,
    )

    /**
     * Translates a config rejection reason into a dark reason; only
     * "flag_off" and "native_off" map, to [NATIVE_OFF]. Anything else gives null.
     */
    fun fromConfigReason(reason: String?): String? = when (reason) {
        "flag_off",
        NATIVE_OFF,
        -> NATIVE_OFF
        else -> null
    }
}
