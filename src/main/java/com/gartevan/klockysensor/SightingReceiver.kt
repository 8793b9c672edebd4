/*
 * Dispatches broadcasts by action string. Location batches and geofence transitions are recorded
 * through SightingIngest only when the intent carries a non-negative generation, and an upload is
 * queued afterwards. The window and refresh alarms re-run SensorRegistrar, queue a config refresh
 * or start SensorService, and every other action is only logged.
 */
package com.gartevan.klockysensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationResult

/**
 * Handles location results, geofence transitions and the window alarms:
 * records sightings, applies the registrar and kicks off uploads.
 */
class SightingReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "KlockySensor"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        when (intent.action) {
            "com.gartevan.klockysensor.FIX" -> {
                if (LocationResult.hasResult(intent)) {
                    // The generation the request was made under; a delivery
                    // without it never persists.
                    val enqueuedGeneration =
                        intent.getIntExtra("com.gartevan.klockysensor.GENERATION", -1).takeIf { it >= 0 }
                    // The -1 default and takeIf turn a missing extra and a negative one alike into
                    // null.
                    if (enqueuedGeneration == null) {
                        Log.w(TAG, "fix delivery without a producer generation: dropped")
                    } else {
                        // Each location is recorded on its own under the same generation; record's
                        // result is ignored, so a dropped fix does not stop the rest.
                        LocationResult.extractResult(intent)?.locations?.forEach {
                            SightingIngest.record(ctx, it, "stream", enqueuedGeneration)
                        }
                    }
                }
                // The upload is queued even when nothing was recorded.
                UploadWorker.enqueueNow(ctx, "stream")
            }

            "com.gartevan.klockysensor.GEOFENCE" -> {
                val event = GeofencingEvent.fromIntent(intent)
                // A null or failed event records nothing and also skips the service start and the
                // upload.
                if (event == null || event.hasError()) {
                    Log.w(TAG, "geofence event error=${event?.errorCode}")
                } else {
                    // This value becomes the row's transition column, which batch uses to put
                    // recent rows first.
                    val transition = IngestPolicy.transitionOf(event.geofenceTransition)
                    // The generation the fence was armed under; a delivery
                    // without it never persists.
                    val enqueuedGeneration =
                        intent.getIntExtra("com.gartevan.klockysensor.GENERATION", -1).takeIf { it >= 0 }
                    if (enqueuedGeneration == null) {
                        Log.w(TAG, "fence delivery without a producer generation: dropped")
                    } else {
                        // With no triggering location nothing is recorded, but the service check
                        // and the upload below still run.
                        event.triggeringLocation?.let {
                            SightingIngest.record(
                                ctx,
                                it,
                                "fence:${event.geofenceTransition}",
                                producerGeneration = enqueuedGeneration,
                                transition = transition,
                            )
                        }
                    }
                    // Warm the stream only while a window is open.
                    val now = System.currentTimeMillis()
                    // The stored config may be null and is passed to inWindow as it is.
                    if (WindowSelector.inWindow(SensorStore.get(ctx).config(), now) != null) {
                        SensorService.start(ctx, trigger = "geofence")
                    }
                    UploadWorker.enqueueNow(ctx, "fence")
                }
            }

            "com.gartevan.klockysensor.PRE_NEXT_REFRESH" -> ConfigRefreshWorker.enqueue(ctx)

            "com.gartevan.klockysensor.WINDOW_START_EXACT" -> {
                // A null result from apply is taken to mean the registrar set nothing up.
                val applied = SensorRegistrar.apply(ctx, trigger = "window-start-exact")
                // When the registrar reports nothing and the window is open,
                // start the service directly.
                val now = System.currentTimeMillis()
                if (applied == null && WindowSelector.inWindow(SensorStore.get(ctx).config(), now) != null) {
                    SensorService.start(ctx, trigger = "exact-alarm")
                }
            }

            "com.gartevan.klockysensor.WINDOW_START_INEXACT" -> {
                // Unlike the exact alarm, this path never starts the service itself and queues an
                // upload instead.
                SensorRegistrar.apply(ctx, trigger = "window-start-inexact")
                UploadWorker.enqueueNow(ctx, "window-start")
            }

            "com.gartevan.klockysensor.WINDOW_CLOSE" -> {
                // The registrar is re-run at close, and any rows still queued are pushed through
                // one more upload.
                SensorRegistrar.apply(ctx, trigger = "window-close")
                UploadWorker.enqueueNow(ctx, "window-close")
            }

            else -> Log.w(TAG, "unknown action ${intent.action}")
        }
    }
}
