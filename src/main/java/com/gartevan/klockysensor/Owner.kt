/*
 * Records which employee and installation own the stored credential and whether setup has reached
 * the armed phase.
 */
package com.gartevan.klockysensor

/** The identity pair that owns the stored credential, with its setup phase. */
data class Owner(val employeeUu: String, val installationId: String, val phase: String) {
    companion object {
        /** Owner is stored; not yet armed. */
        const val PHASE_INSTALLED = "installed"
        /** Owner is stored and armed. */
        const val PHASE_ARMED = "armed"
    }
    /**
     * Compares both ids exactly and ignores phase.
     */
    fun matches(identity: Identity) =
        employeeUu == identity.employeeUu && installationId == identity.installationId
}
