/*
 * Reacts to the boot-completed and package-replaced broadcasts. A boot time is recorded only on
 * boot, and SensorRegistrar.apply runs for both actions with the action as its label. The periodic
 * upload work and a config refresh are enqueued only when the stored owner's phase is armed.
 */
package com.gartevan.klockysensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Reboot and app-update path: re-applies the sensor registration and, for an
 * armed owner, re-enqueues the upload and config-refresh work.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is dropped before the store is touched.
        val action = intent.action ?: return
        // Only the two restart signals; any other broadcast is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        val app = context.applicationContext
        val store = SensorStore.get(app)
        // Record the boot so it can be taken into account later.
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            store.markBootHandled(System.currentTimeMillis())
        }
        val decision = SensorRegistrar.apply(app, action)
        Log.i("KlockySensor", "$action: apply dark=$decision")
        // Dependents are enqueued regardless of `decision`, but only for an owner
        // in the armed phase.
        if (store.secure().owner?.phase == "armed") {
            // A missing owner gives a null phase, which fails the comparison, so nothing is
            // enqueued.
            UploadWorker.enqueuePeriodic(app)
            ConfigRefreshWorker.enqueue(app)
        }
    }
}
