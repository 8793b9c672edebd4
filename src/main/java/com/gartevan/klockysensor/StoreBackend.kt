/*
 * Declares the storage port: the secure state and the facts each load whole and save with a
 * success flag.
 */
package com.gartevan.klockysensor

/**
 * The protected-storage port behind [StoreLogic]'s locked transactions.
 */
interface StoreBackend {
    val secureAvailable: Boolean

    fun loadSecure(): SecureState
    fun saveSecure(state: SecureState): Boolean
    fun loadFacts(): Facts
    fun saveFacts(facts: Facts): Boolean
}
