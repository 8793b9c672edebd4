/*
 * Gates each incoming location on a chain of stored checks, then turns it into a Fix and appends
 * it to SightingQueue. record reads SensorStore's secure state and config and drops the fix if any
 * generation, owner, phase or config check fails or if IngestPolicy calls it stale. Otherwise it
 * picks zones through WindowSelector at the capture time, classifies the fix with FencePredicate,
 * queues the row under the secure generation and finally updates the store's facts. battery
 * supplies the Fix's battery field.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.util.Log

/**
 * Validates a fix against the stored entitlement and configuration,
 * classifies it against the active window's zones and queues it for upload.
 */
object SightingIngest {
    private const val TAG = "KlockySensor"

    /** The device's battery percentage (0-100), absent when the platform
     *  doesn't expose it. */
    fun battery(ctx: Context): Double? = try {
        (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
            ?.toDouble()
    } catch (e: Exception) {
        null
    }

    /**
     * Persists one location and returns whether it was queued.
     * [producerGeneration], when set, must match the current generation or
     * the fix is dropped.
     */
    fun record(
        context: Context,
        location: Location,
        source: String,
        producerGeneration: Int? = null,
        transition: String? = null,
    ): Boolean {
        val ctx = context.applicationContext
        val store = SensorStore.get(ctx)
        // Read once, so the staleness test and captureAt both measure against the same instant.
        val now = System.currentTimeMillis()

        val secure = store.secure()
        // A null producerGeneration skips this test. For example, a fix requested under generation
        // 3 arriving after the secure generation moved to 4 is dropped.
        if (producerGeneration != null && producerGeneration != secure.generation) return false
        val owner = secure.owner ?: return false
        if (owner.phase != "armed") return false
        // The stored config must have been written under the current generation, so config from an
        // earlier generation never drives classification.
        if (secure.configGeneration != secure.generation) return false
        val cfg = store.config() ?: return false
        // The config's employee must match the armed owner's.
        if (!cfg.enabled || cfg.employeeUu != owner.employeeUu) return false

        if (IngestPolicy.isStale(location.time, now)) {
            Log.i(TAG, "fix source=$source stale age=${(now - location.time) / 1000}s dropped")
            return false
        }
        // This derived time, not location.time, drives window selection, the stored row and the
        // facts update.
        val captureAt = IngestPolicy.captureAt(location.time, now)
        // Outside any window the fix is still recorded, just with no zones to test.
        val zones = WindowSelector.select(cfg, captureAt)?.zones ?: emptyList()

        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION") location.isFromMockProvider
        }
        // A missing accuracy is stored as null but passed to the classifier as NaN.
        val accuracyM = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        val verdict = FencePredicate.classify(
            location.latitude,
            location.longitude,
            accuracyM ?: Double.NaN,
            isMock,
            zones,
            cfg.accuracyGateM,
            cfg.revoteMaxAccuracyM,
        )
        val fix = Fix(
            atMs = captureAt,
            lat = location.latitude,
            lng = location.longitude,
            accuracyM = accuracyM,
            inside = FencePredicate.insideFlag(verdict),
            battery = battery(ctx),
            mock = isMock,
            transition = transition,
        )
        // The row is tagged with the secure generation checked above, which batch and wipeOther
        // later filter on.
        SightingQueue.get(ctx).append(
            generation = secure.generation,
            installationId = owner.installationId,
            fix = fix,
        )
        // Facts get true only for INSIDE; every other verdict counts as false, while Fix.inside
        // keeps whatever insideFlag returns, including null.
        store.updateFacts { it.withFix(captureAt, verdict == FenceVerdict.INSIDE) }
        Log.i(TAG, "fix source=$source verdict=$verdict zones=${zones.size} mock=$isMock transition=$transition")
        return true
    }
}
