/*
 * Result of an install decision: committed, or refused with a reason string, each carrying the
 * generation it was decided at, plus two named string constants.
 */
package com.gartevan.klockysensor

/** What install() decided about the credential pairing. */
sealed class InstallOutcome {
    /** Install committed at [generation]. */
    data class Ok(val generation: Int) : InstallOutcome()

    /** Install refused for [reason] at [generation]. */
    data class Refused(val reason: String, val generation: Int) : InstallOutcome()

    companion object {
        const val GENERATION = "generation"
        const val NO_CREDENTIAL = "no_credential"
    }
}
