/*
 * Guards the persisted secure state and facts with one lock, so each read-modify-write against the
 * backend runs as a single transaction. The secure state's generation works as an epoch: an
 * install with a different owner and invalidate both raise it. Most writers take an expected
 * generation, or a Capture of generation plus credential revision, and do nothing once it no
 * longer matches. Credential changes raise the revision, so a Capture taken before a rotation or
 * reinstall is refused later. The facts hold lifecycle markers and are reset on install and
 * invalidate.
 */
package com.gartevan.klockysensor

/**
 * Every config/credential/lifecycle decision is a transaction over the backend
 * under one monitor.
 */
open class StoreLogic(
    private val backend: StoreBackend,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Single monitor for all backend access; JVM monitors are reentrant, so a block passed to
    // ifCurrent or updateFacts may call other methods here.
    private val lock = Any()

    val secureAvailable: Boolean get() = backend.secureAvailable

    fun secure(): SecureState = synchronized(lock) { backend.loadSecure() }
    // Each call loads the secure state again; capture() reads generation and credential revision
    // from one load.
    fun generation(): Int = secure().generation
    fun capture(): Capture = secure().let { Capture(it.generation, it.credentialRev) }

    // Parsing runs after the lock is released; null when no config is stored.
    fun config(): SensorConfig? =
        secure().configJson?.let { SensorConfigJson.parseStored(it) }

    /** Whether the stored owner belongs to a different identity than this one. */
    fun ownerDiffers(identity: Identity): Boolean =
        secure().owner?.matches(identity) == false

    fun facts(): Facts = synchronized(lock) { backend.loadFacts() }

    fun updateFacts(block: (Facts) -> Facts) {
        // The block runs inside the lock, so its read and the save cannot interleave with another
        // transaction.
        synchronized(lock) { backend.saveFacts(block(backend.loadFacts())) }
    }

    /** Run a block only while the committed generation still matches. */
    fun ifCurrent(generation: Int, block: () -> Unit): Boolean = synchronized(lock) {
        // The block also runs under the lock, so the generation cannot change before it finishes.
        if (backend.loadSecure().generation != generation) {
            false
        } else {
            block()
            true
        }
    }

    /** Commit owner, config and credential, then clear the dark/off facts and arm if asked.
     *  A different owner bumps the generation and drops the stored credential. */
    fun install(
        identity: Identity,
        configJson: String,
        credential: Credential?,
        expectedGeneration: Int,
        armed: Boolean,
        baseUrl: String?,
    ): InstallOutcome = synchronized(lock) {
        // Refusals report the generation found before any change, not the one install would write.
        val s0 = backend.loadSecure()
        if (s0.generation != expectedGeneration) {
            return InstallOutcome.Refused("generation", s0.generation)
        }
        if (!backend.secureAvailable) {
            return InstallOutcome.Refused("no_credential", s0.generation)
        }
        // No stored owner counts as the same owner, so a first install keeps the generation; e.g.
        // generation 3 with a different owner becomes 4.
        val differs = s0.owner != null && !s0.owner.matches(identity)
        val generation = if (differs) s0.generation + 1 else s0.generation
        val now = clock()
        // A new owner starts without a credential, so it must deliver one or be refused below.
        var stored = if (differs) null else s0.credential
        if (credential != null) {
            // A delivered credential replaces the stored one and is usable.
            stored = Credential(credential.token, credential.expiresAtMs, true)
        } else if (stored == null || !stored.usable || stored.isExpired(now)) {
            return InstallOutcome.Refused("no_credential", s0.generation)
        }
        // The revision rises only for a delivered credential, which makes older Captures stale.
        val credentialRev = if (credential != null) s0.credentialRev + 1 else s0.credentialRev
        val state = SecureState(
            generation = generation,
            credentialRev = credentialRev,
            owner = Owner(identity.employeeUu, identity.installationId,
                if (armed) "armed" else "installed"),
            configJson = configJson,
            configGeneration = generation,
            credential = stored,
            baseUrl = baseUrl ?: s0.baseUrl,
        )
        if (!backend.saveSecure(state)) return InstallOutcome.Refused("no_credential", s0.generation)
        backend.saveFacts(backend.loadFacts().copy(dark = null, offUntilMs = 0))
        // Runs after the facts reset, which leaves armedSinceMs alone, so re-arming keeps the
        // first arm time.
        if (armed) markArmedLocked(now)
        InstallOutcome.Ok(generation)
    }

    fun setDark(generation: Int, reason: String): Boolean = synchronized(lock) {
        if (backend.loadSecure().generation != generation) false
        else backend.saveFacts(backend.loadFacts().copy(dark = reason))
    }

    /** Dark latch regardless of the committed generation. */
    fun setDarkNow(reason: String) {
        synchronized(lock) { backend.saveFacts(backend.loadFacts().copy(dark = reason)) }
    }

    fun markBootHandled(nowMs: Long = clock()) {
        synchronized(lock) { backend.saveFacts(backend.loadFacts().copy(lastBootHandledMs = nowMs)) }
    }

    // Caller must hold the lock; sets armedSinceMs only when it is unset.
    private fun markArmedLocked(nowMs: Long) {
        val facts = backend.loadFacts()
        if (facts.armedSinceMs == null) backend.saveFacts(facts.copy(armedSinceMs = nowMs))
    }

    /** Retire the captured credential and record why the sensor went dark. */
    fun markCredentialUnusable(capture: Capture, dark: String): Boolean = synchronized(lock) {
        val s = backend.loadSecure()
        // Both values must match, so a rotation or reinstall after the capture makes this return
        // false.
        if (s.generation != capture.generation || s.credentialRev != capture.credentialRev) {
            return false
        }
        val cred = s.credential ?: return false
        if (!backend.saveSecure(s.copy(credential = cred.copy(usable = false)))) return false
        val facts = backend.loadFacts()
        backend.saveFacts(facts.copy(dark, false))
        true
    }

    /** Replace the active config only if the device is still enrolled at this
     *  generation. */
    fun applyConfig(generation: Int, configJson: String): Boolean = synchronized(lock) {
        val s = backend.loadSecure()
        // A missing owner, as after invalidate, refuses the config even at the right generation.
        if (s.generation != generation || s.owner == null) return false
        val ok = backend.saveSecure(
            s.copy(configJson = configJson, configGeneration = generation))
        // Keep an off-duty window that is still running; clear a past one.
        if (ok) {
            val facts = backend.loadFacts()
            val now = clock()
            // E.g. now 1000 with offUntilMs 5000 keeps 5000; with offUntilMs 500 it becomes 0.
            val until = if (now < facts.offUntilMs) facts.offUntilMs else 0L
            backend.saveFacts(facts.copy(lastConfigFetchMs = now, offUntilMs = until))
        }
        ok
    }

    /** Install the rotated credential as usable under a new credential revision. */
    fun applyRotation(capture: Capture, rotation: Rotation): Boolean = synchronized(lock) {
        val s = backend.loadSecure()
        // Same capture check as markCredentialUnusable plus an owner; the result is the save's
        // success.
        if (s.generation != capture.generation || s.credentialRev != capture.credentialRev ||
            s.owner == null) {
            return false
        }
        backend.saveSecure(s.copy(
            credential = Credential(rotation.token, rotation.expiresAtMs, true),
            credentialRev = s.credentialRev + 1,
        ))
    }

    /** Record the arm time and move the owner to the armed phase. */
    fun arm(expectedGeneration: Int): Boolean = synchronized(lock) {
        val s = backend.loadSecure()
        // Without an owner this returns false before the generation is compared.
        val owner = s.owner ?: return false
        if (s.generation != expectedGeneration) return false
        // The arm time is recorded even when the phase is already armed, but never overwritten.
        markArmedLocked(clock())
        if (owner.phase == "armed") return true
        backend.saveSecure(s.copy(owner = owner.copy(phase = "armed")))
    }

    /**
     * Whether this identity has a stored credential, whether it is usable now
     * (protected storage available, not retired, not expired), and its expiry.
     */
    fun credentialFor(identity: Identity): Triple<Boolean, Boolean, Long?> {
        // One snapshot under the lock; the checks and the clock read happen after it is released.
        val s = secure()
        // Result order is has credential, usable now, expiry; false, false and null when the owner
        // is missing or different or has no credential.
        val owner = s.owner ?: return Triple(false, false, null)
        if (!owner.matches(identity)) return Triple(false, false, null)
        val cred = s.credential ?: return Triple(false, false, null)
        val usable = backend.secureAvailable && cred.usable && !cred.isExpired(clock())
        return Triple(true, usable, cred.expiresAtMs)
    }

    /**
     * Drop owner, config and credential under a bumped generation and credential
     * revision, reset the facts to not configured, and return the new generation.
     */
    fun invalidate(): Int = synchronized(lock) {
        val s = backend.loadSecure()
        // Only generation and revision are given, so the other fields take SecureState's defaults;
        // both bumps make every earlier capture and expected generation stale.
        backend.saveSecure(SecureState(s.generation + 1, s.credentialRev + 1))
        backend.saveFacts(Facts(
            dark = "not_configured",
            registeredGeneration = backend.loadFacts().registeredGeneration,
        ))
        // E.g. generation 3 becomes 4 and 4 is returned.
        s.generation + 1
    }

}
