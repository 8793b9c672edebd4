/*
 * Runs ConfigFetcher.refresh as WorkManager one-time work that needs a connected network. enqueue
 * schedules it under one unique name with REPLACE, so a new request cancels a pending or running
 * one of that name. doWork then reports success whatever the refresh does.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * One-shot config refresh, run by WorkManager once a network is connected.
 */
class ConfigRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Always success; a failed refresh is only logged.
        try {
            // Because success is returned even after an exception, WorkManager never retries this
            // request; another attempt comes only from a new enqueue.
            ConfigFetcher.refresh(applicationContext, "worker")
        } catch (e: Exception) {
            Log.w(TAG, "refresh worker: ${e.javaClass.simpleName}")
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "KlockySensor"
        const val UNIQUE = "klocky-sensor-config-refresh"

        /**
         * Enqueues the refresh as unique one-time work, replacing any pending request.
         */
        fun enqueue(context: Context) {
            // Any exception while building or enqueueing is logged by class name only and not
            // rethrown, so callers such as BootReceiver carry on.
            try {
                val req = OneTimeWorkRequest.Builder(ConfigRefreshWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .build()
                WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                    UNIQUE,
                    ExistingWorkPolicy.REPLACE,
                    req,
                )
            } catch (e: Exception) {
                Log.w(TAG, "enqueue: ${e.javaClass.simpleName}")
            }
        }
    }
}
