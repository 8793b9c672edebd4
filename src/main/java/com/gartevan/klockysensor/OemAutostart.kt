/*
 * Launches device settings screens for autostart or battery optimization and reports whether one
 * started. For the autostart target it walks a fixed list of vendor activities in order and stops
 * at the first that launches. For any other target, or once every listed activity has failed, it
 * opens the system battery optimization list instead.
 */
package com.gartevan.klockysensor

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

/**
 * Opens the OEM autostart screens, best-effort and silently: tries the known
 * components in turn and falls through to the generic battery list.
 */
object OemAutostart {
    private const val TAG = "KlockySensor"

    /**
     * Package and activity pairs tried from top to bottom; a package can appear with several
     * activities because only the first one that launches is used.
     */
    private val COMPONENTS = listOf(
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.coloros.oppoguardelf" to "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.miui.securitycenter" to "com.miui.powercenter.PowerSettings",
        "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        "com.samsung.android.sm" to "com.samsung.android.sm.ui.battery.BatteryActivity",
    )

    /**
     * For "autostart", tries each known OEM screen; otherwise, or when none
     * opens, shows the battery optimization list.
     */
    fun open(context: Context, target: String): Boolean {
        // Starting an activity from the application context has no activity task to join, so each
        // intent below carries FLAG_ACTIVITY_NEW_TASK.
        val ctx = context.applicationContext
        if (target == "autostart") {
            for ((pkg, cls) in COMPONENTS) {
                val intent = Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    ctx.startActivity(intent)
                    Log.i(TAG, "opened OEM autostart screen: $pkg")
                    return true
                } catch (e: ActivityNotFoundException) {
                    // Not this vendor (or a build that moved the screen).
                } catch (e: SecurityException) {
                    // Present but not exported on this build.
                }
            }
        }
        // Reached for any target other than autostart, or when every listed component threw one of
        // the caught exceptions.
        return openBatteryList(ctx)
    }

    fun openBatteryList(ctx: Context): Boolean = try {
        ctx.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (e: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught here; any other exception propagates to the
        // caller.
        false
    }
}
