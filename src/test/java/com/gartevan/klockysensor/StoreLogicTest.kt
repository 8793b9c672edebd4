/*
 * Exercises StoreLogic over a MemoryBackend with a clock the test moves by hand, covering
 * install's generation rules, credential keeping, arm, stale captures and config application. Each
 * step reads the backend's secure and facts fields directly, so the stored effect is checked as
 * well as the return value.
 */
package com.gartevan.klockysensor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreLogicTest {
  private var now = 1_000_000L
  private val backend = MemoryBackend()
  /**
   * The clock lambda reads now, so now += moves time for the store.
   */
  private val store = StoreLogic(backend) { now }
  private val alice = Identity("alice", "i-1")
  private val bob = Identity("bob", "i-2")
  /**
   * Credentials expire 10 s after the current now.
   */
  private fun cred(token: String) = Credential(token, now + 10_000, true)

  private fun install(who: Identity, credential: Credential?, generation: Int, armed: Boolean = false) =
    store.install(who, "{}", credential, generation, armed, "https://x")

  @Test fun installKeepsOrBumpsTheGeneration() {
    assertEquals(InstallOutcome.Ok(0), install(alice, cred("a"), 0))
    // Reinstalling the same owner without a credential keeps the old one and raises credentialRev
    // to 1.
    assertEquals(InstallOutcome.Ok(0), install(alice, null, 0))
    assertEquals(1, backend.secure.credentialRev)
    // Bob's expected generation 5 does not match the current 0.
    assertEquals(InstallOutcome.Refused("generation", 0), install(bob, cred("b"), 5))
    // A new owner starts without the old credential.
    assertEquals(InstallOutcome.Refused("no_credential", 0), install(bob, null, 0))
    // A new owner with a credential bumps the generation to 1.
    assertEquals(InstallOutcome.Ok(1), install(bob, cred("b"), 0))
    assertEquals(1, backend.secure.configGeneration)
    now += 20_000
    // Twenty seconds on, bob's 10 s credential has lapsed, so installing without one is refused.
    assertEquals(InstallOutcome.Refused("no_credential", 1), install(bob, null, 1))
    // When secure storage is unavailable, install is refused as no_credential even with a
    // credential.
    val noSecure = StoreLogic(MemoryBackend(secureAvailable = false))
    assertEquals(InstallOutcome.Refused("no_credential", 0),
      noSecure.install(alice, "{}", cred("a"), 0, false, null))
  }

  @Test fun installClearsDarkAndArmKeepsTheFirstArmTime() {
    backend.facts = Facts(dark = "native_off", offUntilMs = 99)
    install(alice, cred("a"), 0, armed = true)
    // An armed install clears the dark reason and the off-until time, and records the arm time.
    assertNull(backend.facts.dark)
    assertEquals(0L, backend.facts.offUntilMs)
    assertEquals(now, backend.facts.armedSinceMs)
    now += 5
    assertTrue(store.arm(0))
    // Re-arming 5 ms later keeps the first arm time. A wrong generation, or a store with nothing
    // installed, cannot arm.
    assertEquals(now - 5, backend.facts.armedSinceMs)
    assertFalse(store.arm(1))
    assertFalse(StoreLogic(MemoryBackend()).arm(0))
  }

  @Test fun capturesGoStaleAfterRotationOrInvalidate() {
    install(alice, cred("a"), 0)
    // The capture is taken before any change. After the first rotation succeeds, the same capture
    // is stale and both later writes through it fail.
    val before = store.capture()
    assertTrue(store.applyRotation(before, Rotation("r", now + 1)))
    assertEquals("r", backend.secure.credential!!.token)
    assertFalse(store.applyRotation(before, Rotation("s", now + 1)))
    assertFalse(store.markCredentialUnusable(before, "credential_expired"))
    assertTrue(store.markCredentialUnusable(store.capture(), "credential_expired"))
    assertEquals("credential_expired", backend.facts.dark)
    // credentialFor gives present, usable and expiry: the rotated credential is present but no
    // longer usable.
    assertEquals(Triple(true, false, now + 1), store.credentialFor(alice))

    // invalidate returns the new generation 1 and sets the dark reason to not_configured.
    // Afterwards applyConfig at generation 1 and setDark at the old generation 0 are both refused.
    assertEquals(1, store.invalidate())
    assertEquals(SecureState(1, 3), backend.secure)
    assertEquals("not_configured", backend.facts.dark)
    assertFalse(store.applyConfig(1, "{}"))
    assertFalse(store.setDark(0, "x"))
  }

  @Test fun applyConfigKeepsARunningOffWindowOnly() {
    install(alice, cred("a"), 0)
    backend.facts = backend.facts.copy(offUntilMs = now + 1)
    // An off window still running is kept, and the fetch time is recorded.
    assertTrue(store.applyConfig(0, "{\"v\":2}"))
    assertEquals(now + 1, backend.facts.offUntilMs)
    assertEquals(now, backend.facts.lastConfigFetchMs)
    backend.facts = backend.facts.copy(offUntilMs = now - 1)
    // An off window that has already ended is reset to 0. A wrong generation is refused.
    store.applyConfig(0, "{}")
    assertEquals(0L, backend.facts.offUntilMs)
    assertFalse(store.applyConfig(1, "{}"))
  }
}
