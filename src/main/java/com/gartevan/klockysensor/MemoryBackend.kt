/*
 * Holds facts and secure state in public mutable fields, so callers can read or replace them
 * directly.
 */
package com.gartevan.klockysensor

/** In-memory [StoreBackend] with a controllable secure tier. */
class MemoryBackend(override val secureAvailable: Boolean = true) : StoreBackend {
    var facts = Facts()
    var secure = SecureState()

    /** Counts successful secure-tier writes. */
    var secureWrites = 0

    override fun loadFacts() = facts
    override fun loadSecure() = secure
    override fun saveFacts(facts: Facts): Boolean { this.facts = facts; return true }

    /**
     * With the secure tier off, the write returns false and leaves secure and secureWrites
     * unchanged, while saveFacts always succeeds.
     */
    override fun saveSecure(state: SecureState): Boolean {
        if (!secureAvailable) return false
        secure = state
        secureWrites += 1
        return true
    }
}
