/*
 * Decides whether a location fix lies within any of a set of circular zones, using great-circle
 * distance, and grades the answer by the fix's reported accuracy. classify checks, in order,
 * mocking, accuracy validity, an empty zone list, strict containment, and then containment widened
 * by the accuracy radius, and returns one of four verdicts. insideFlag reduces a verdict to true,
 * false or null. Every result is computed from the arguments alone, with no stored state.
 */
package com.gartevan.klockysensor

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure zone membership. */
object FencePredicate {
    /**
     * Mean Earth radius in metres, which treats the Earth as a sphere for haversineMeters.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Ordinary accuracy ceiling (m) for a fix to vote with confidence. */
    const val STREAM_ACCURACY_GATE_M = 100.0

    /** Upper accuracy ceiling (m) above which a fix never votes. */
    const val STREAM_REVOTE_MAX_ACCURACY_M = 2000.0

    /**
     * Returns true when any zone's centre lies within that zone's radius plus slackM. An empty
     * list gives false.
     */
    private fun insideAny(
        lat: Double,
        lng: Double,
        zones: List<Zone>,
        slackM: Double,
    ): Boolean = zones.any { zone ->
        haversineMeters(lat, lng, zone.lat, zone.lng) <= zone.radiusM + slackM
    }

    /**
     * Classifies a fix against the zones. Mocked fixes and fixes with an
     * invalid accuracy or one above [revoteMaxAccuracyM] give no opinion.
     * Fixes with accuracy in (gate, ceiling] can be AMBIGUOUS or NO_OPINION,
     * never INSIDE or OUTSIDE.
     */
    fun classify(
        lat: Double,
        lng: Double,
        accuracyM: Double,
        mocked: Boolean?,
        zones: List<Zone>,
        accuracyGateM: Double = STREAM_ACCURACY_GATE_M,
        revoteMaxAccuracyM: Double = STREAM_REVOTE_MAX_ACCURACY_M,
    ): FenceVerdict {
        // Only an explicit true counts as mocked, so a null value is classified like a real fix.
        if (mocked == true) return FenceVerdict.NO_OPINION
        // Negative/NaN/infinite values are not accuracies and never vote.
        if (!accuracyM.isFinite() || accuracyM < 0.0 ||
            accuracyM > revoteMaxAccuracyM
        ) {
            return FenceVerdict.NO_OPINION
        }
        if (zones.isEmpty()) return FenceVerdict.NO_OPINION
        // An accuracy exactly equal to the gate is not gated. Example with the defaults: a 150 m
        // fix whose centre is 180 m from a 50 m zone is gated, and since 180 ≤ 50 + 150 it is
        // AMBIGUOUS. At 250 m from the zone it would give NO_OPINION.
        val gated = accuracyM > accuracyGateM
        // Within the gate, a point inside a zone is INSIDE.
        if (!gated && insideAny(lat, lng, zones, 0.0)) {
            return FenceVerdict.INSIDE
        }
        // A point whose error radius reaches a zone is AMBIGUOUS.
        if (insideAny(lat, lng, zones, accuracyM)) {
            return FenceVerdict.AMBIGUOUS
        }
        // Above the gate, a fix clear of every zone gives no opinion.
        if (gated) return FenceVerdict.NO_OPINION
        // Reached only when the accuracy is within the gate and the error circle is clear of every
        // zone. For example, a 30 m fix 100 m from a 50 m zone is OUTSIDE, because 100 > 80.
        return FenceVerdict.OUTSIDE
    }

    fun haversineMeters(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double,
    ): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        // min clamps sqrt(a) to 1 so that floating-point rounding cannot push asin outside its
        // domain for nearly antipodal points.
        val c = 2 * asin(min(1.0, sqrt(a)))
        return EARTH_RADIUS_M * c
    }

    /** Maps a verdict to an inside flag; AMBIGUOUS and NO_OPINION give null. */
    fun insideFlag(verdict: FenceVerdict): Boolean? = when (verdict) {
        FenceVerdict.INSIDE -> true
        FenceVerdict.OUTSIDE -> false
        FenceVerdict.AMBIGUOUS, FenceVerdict.NO_OPINION -> null
    }
}
