/*
 * Runs the sighting upload in the background through WorkManager and schedules it. The worker
 * drains the queue through Uploader and then calls ConfigFetcher. The companion enqueues a one-off
 * run and a periodic run under fixed unique names, both requiring a connected network and both
 * carrying a "trigger" string as input data. cancelAll cancels the two runs and the config-refresh
 * work by name. Each scheduling call catches its own exceptions and only logs the exception's
 * class name.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.Data
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.ExistingWorkPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import java.util.concurrent.TimeUnit

/** Worker that drains the sighting queue and then refreshes the config if due. */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // A request with no "trigger" input falls back to "worker", so the upload is tagged
        // "worker:worker"; the periodic run is tagged "worker:periodic".
        val trigger = inputData.getString("trigger") ?: "worker"
        try {
            // If the upload throws, refreshIfDue is skipped for this run, because both calls share
            // one try block.
            Uploader(applicationContext).uploadOnce("worker:$trigger")
            ConfigFetcher.refreshIfDue(applicationContext, trigger)
        } catch (e: Exception) {
            Log.w(TAG, "worker: ${e.javaClass.simpleName}")
        }
        // Success is returned even after an exception, so WorkManager never retries this run; the
        // next attempt comes from the periodic schedule or a new enqueueNow.
        return Result.success()
    }

    companion object {
        private const val TAG = "KlockySensor"
        /** Requires a connected network. */
        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        const val UNIQUE_NOW = "klocky-sensor-upload"
        const val UNIQUE_PERIODIC = "klocky-sensor-tick"

        /** Cancels the upload, periodic and config-refresh work. */
        fun cancelAll(context: Context) {
            try {
                val workManager = WorkManager.getInstance(context.applicationContext)
                workManager.cancelUniqueWork(UNIQUE_NOW)
                workManager.cancelUniqueWork(UNIQUE_PERIODIC)
                // This unique name is a literal here rather than a constant, so it must match the
                // name used wherever that work is enqueued.
                workManager.cancelUniqueWork("klocky-sensor-config-refresh")
            } catch (e: Exception) {
                Log.w(TAG, "cancelAll: ${e.javaClass.simpleName}")
            }
        }

        /** Enqueues a one-off upload; KEEP coalesces with one already pending. */
        fun enqueueNow(context: Context, trigger: String) {
            try {
                val req = OneTimeWorkRequestBuilder<UploadWorker>()
                    .setConstraints(network)
                    .setInputData(Data.Builder().putString("trigger", trigger).build())
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(UNIQUE_NOW, ExistingWorkPolicy.KEEP, req)
            } catch (e: Exception) {
                Log.w(TAG, "enqueueNow: ${e.javaClass.simpleName}")
            }
        }

        /** Schedules the 15-minute periodic upload; KEEP leaves an existing schedule in place. */
        fun enqueuePeriodic(context: Context) {
            try {
                // Fifteen minutes is WorkManager's smallest allowed periodic interval; each
                // periodic run tags its upload "periodic".
                val req = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(network)
                    .setInputData(Data.Builder().putString("trigger", "periodic").build())
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (e: Exception) {
                Log.w(TAG, "enqueuePeriodic: ${e.javaClass.simpleName}")
            }
        }
    }
}
