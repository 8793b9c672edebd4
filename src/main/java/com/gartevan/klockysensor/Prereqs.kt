/*
 * Reports the first unmet setup condition as a reason code, or null when all of them pass. check
 * runs the stored-state checks against the wall clock before any device check, so a store problem
 * hides a device problem. Each chain returns at its first failure, which makes the order of the
 * checks decide which code is reported.
 */
package com.gartevan.klockysensor

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * The gate for any "you are set up" claim. Each check returns null when
 * satisfied, otherwise a reason code.
 */
object Prereqs {
    private fun granted(context: Context, perm: String) =
        context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Store prerequisites first, then device prerequisites. With
     * [requireConfig] false, a missing or stale config is not checked.
     */
    fun check(context: Context, store: StoreLogic, requireConfig: Boolean = true): String? =
        checkStore(store.secure(), System.currentTimeMillis(), requireConfig) ?: checkDevice(context)

    /** Device-only prerequisites: permissions, notifications and Play Services. */
    fun checkDevice(context: Context): String? {
        // Fine location is checked first, so it is reported before any other permission.
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) return "permission_fine"
        // Background location is a separate permission only from Android 10 (Q), so earlier
        // versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return "permission_background"
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; below that, only the
        // notification manager check applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(context, Manifest.permission.POST_NOTIFICATIONS)) {
            return "notifications_off"
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Catches notifications turned off by the user even when the permission is granted; if the
        // manager is missing, this check is skipped.
        if (nm != null && !nm.areNotificationsEnabled()) return "notifications_off"
        if (!gmsAvailable(context)) return "gms_missing"
        return null
    }

    /** Stored-state prerequisites. [requireConfig] mirrors [check]. */
    fun checkStore(state: SecureState, nowMs: Long, requireConfig: Boolean = true): String? {
        val owner = state.owner
        // Only an armed owner counts, so an owner that is merely installed is still reported as
        // not configured.
        if (owner == null || owner.phase != Owner.PHASE_ARMED) return "not_configured"
        val credential = state.credential
        if (credential == null) return "not_configured"
        // The credential is checked even when requireConfig is false.
        if (!credential.usable || credential.isExpired(nowMs)) return "credential_expired"
        if (!requireConfig) return null
        val configJson = state.configJson ?: return "not_configured"
        // A config stored under another generation does not count.
        if (state.configGeneration != state.generation) return "not_configured"
        // A stored config that fails to parse is treated the same as a missing one.
        val config = SensorConfigJson.parseStored(configJson) ?: return "not_configured"
        // The config must name the same employee as the stored owner.
        if (owner.employeeUu != config.employeeUu) return "not_configured"
        if (config.isExpired(nowMs)) return "config_expired"
        return null
    }

    /** True when Google Play Services reports success; false on any error. */
    fun gmsAvailable(context: Context): Boolean = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (e: Exception) {
        false
    }
}
