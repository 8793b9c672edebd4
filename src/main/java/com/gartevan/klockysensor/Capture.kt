package com.gartevan.klockysensor

/** A generation number paired with the credential revision it was minted against. */
data class Capture(val generation: Int, val credentialRev: Int)
