/*
 * Keeps a location-typed foreground service alive only while the stored config reports an open
 * window and the secure record still carries the generation this run captured. onStartCommand
 * checks prerequisites, promotes to foreground, captures generation, close time and cadence,
 * registers one fused location callback and posts the tick. Every failed check goes through
 * refuse, which promotes briefly before stopping. The tick re-checks device and store once per
 * upload interval, follows a moved close time, and queues an upload on a single-thread executor
 * that the location callback also uses for burst uploads. onDestroy releases the tick, the
 * registration and the executor, and the companion's start and stop are the entry points for other
 * components.
 */
package com.gartevan.klockysensor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground location service that runs while an attendance window is open: it holds a
 * fused location registration, records the fixes and uploads them periodically. Stopping
 * the service removes the registration.
 */
class SensorService : Service() {

    /**
     * Set once a registration request has been issued, and cleared by the failure listener and
     * onDestroy; onStartCommand registers only while it is null, so a repeated start reuses the
     * existing registration.
     */
    private var callback: LocationCallback? = null
    /**
     * The client the registration was made on, kept so that onDestroy removes the callback from
     * that same client.
     */
    private var fused: FusedLocationProviderClient? = null
    /**
     * Store generation captured in onStartCommand, and -1 until then. The tick stops the service
     * once the stored generation differs, and each fix is recorded under this value.
     */
    private var generation = -1
    /**
     * The close instant the tick last saw; a different value from tickCloseMs means the window's
     * close has moved.
     */
    private var closeMs = 0L
    /**
     * Tick period in milliseconds, replaced on each start by cadence.uploadS * 1000; for example,
     * uploadS 30 gives 30_000.
     */
    private var uploadMs = 60_000L
    /**
     * End of the current burst, with 0 meaning no burst; it only moves forward. Example: a
     * geofence start at now = 1_000_000 with 0 stored gives 1_120_000, and a later non-geofence
     * start keeps 1_120_000.
     */
    @Volatile
    private var burstUntilMs = 0L
    /**
     * A single worker thread, so uploads from the tick and from bursts run one at a time and off
     * the main thread. It is created on the first start and shut down in onDestroy.
     */
    private var executor: ExecutorService? = null
    /**
     * Main-looper handler that drives the tick; onDestroy removes its callbacks so no tick runs
     * after the service is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Check-and-upload loop that reposts itself every uploadMs. Any stop condition returns early
     * without reposting, which ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            val store = SensorStore.get(applicationContext)
            val now = System.currentTimeMillis()

            // Each tick re-derives the picture from the secure record (ServicePolicy.tickCloseMs):
            // only an `armed` owner with the live generation and an open window keeps the
            // service running.
            val secure = store.secure()
            // Device prerequisites are checked before the store-based decision, and a failure is
            // stored as the dark reason before stopping.
            val dark = Prereqs.checkDevice(applicationContext)
            if (dark != null) {
                store.setDarkNow(dark)
                stopSelf()
                return
            }
            val freshClose = ServicePolicy.tickCloseMs(secure, store.config(), generation, now)
            // Null here covers a moved generation, an owner that is not armed, a failed store
            // check or a closed window; stopSelf leads to onDestroy, which releases the
            // registration.
            if (freshClose == null) {
                Log.i(TAG, "service stop: window closed or store moved")
                stopSelf()
                return
            }
            if (freshClose != closeMs) {
                // The close moved: follow it and refresh the notification's end time.
                closeMs = freshClose
                // The notification shows the window's endMs rather than closeMs, so the current
                // window is looked up again; if none is open, the old text stays.
                val current = WindowSelector.inWindow(store.config(), now)
                if (current != null) notifyUntil(current.endMs)
            }
            // If the executor is null, the upload is skipped but the tick still reposts.
            // Exceptions are logged by class name only, so a failed upload never ends the loop.
            executor?.execute {
                try {
                    Uploader(applicationContext).uploadOnce("service")
                } catch (e: Exception) {
                    Log.w(TAG, "service upload: ${e.javaClass.simpleName}")
                }
            }
            // Reposting comes last, so a next tick is only scheduled after a tick has passed every
            // check.
            handler.postDelayed(this, uploadMs)
        }
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place, so only its end-time
     * text changes.
     */
    private fun notifyUntil(endMs: Long) {
        // Posting the notification must never crash the tick.
        try {
            val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
            manager.notify(NOTIFICATION_ID, buildNotification(applicationContext, endMs))
        } catch (e: Exception) {
            Log.w(TAG, "notify: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Runs the whole sequence on every start or redelivery. The service is promoted before
     * anything that can stop it, then state is captured, the location registration is made once,
     * and the tick is restarted.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val store = SensorStore.get(applicationContext)
        val now = System.currentTimeMillis()
        // Re-validate from scratch: the service can be restarted by the system after a kill.
        val dark = Prereqs.check(applicationContext, store)
        if (dark != null) {
            // Record the real reason — "nothing happened" must be readable from the store.
            store.setDarkNow(dark)
            return refuse("dark=$dark")
        }
        val config = store.config()
        val window = WindowSelector.inWindow(config, now)
        // Both the config and an open window are required, because the cadence values below come
        // from config.
        if (config == null || window == null) return refuse("no window")

        // Promote first.
        if (!promote(window)) return refuse("promote")

        // Taken after promoting. A later change in the store makes the next tick stop, and it
        // makes a failure listener from an older request ignore its error.
        generation = store.generation()
        closeMs = window.closeMs
        uploadMs = config.cadence.uploadS * 1_000L
        // A geofence enter is the burst trigger; re-triggers extend the burst, never shrink it.
        burstUntilMs = ServicePolicy.burstUntil(
            intent?.getStringExtra("trigger"), now, burstUntilMs
        )

        // Only the first start registers, at an interval of cadence.inWindowS * 1000 (10 s gives
        // 10_000 ms). A synchronous failure has already stored its dark reason, so the service
        // stops directly without calling refuse.
        if (callback == null && !requestUpdates(config.cadence.inWindowS * 1_000L)) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Created once and kept across repeated starts.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
        }
        // Raised only after a successful promote and a held or new registration.
        running = true
        // Removing before posting keeps a single tick chain when onStartCommand runs again, and it
        // runs a tick immediately.
        handler.removeCallbacks(tick)
        handler.post(tick)
        Log.i(TAG, "service running until close (generation=$generation)")
        // After a kill, the system restarts the service with the last intent, so the trigger extra
        // is seen again.
        return START_REDELIVER_INTENT
    }

    /**
     * Returns true once the service is in the foreground, declared with the location type on API
     * 29 and later. On refusal it stores a dark reason and returns false, and the caller then
     * refuses.
     */
    private fun promote(window: Window): Boolean {
        val store = SensorStore.get(applicationContext)
        return try {
            val notification = buildNotification(applicationContext, window.endMs)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                startForeground(
                    NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (e: IllegalStateException) {
            // Platform refusal: name it, downgrade.
            Log.w(TAG, "startForeground refused: ${e.javaClass.simpleName}")
            store.setDarkNow("fgs_refused")
            false
        } catch (e: SecurityException) {
            // Missing location permission: record it and downgrade.
            Log.w(TAG, "startForeground permission: ${e.javaClass.simpleName}")
            store.setDarkNow("permission_fine")
            false
        }
    }

    /**
     * Always returns START_NOT_STICKY, so a refused start is not restarted by the system. The
     * notification's end time is the current time.
     */
    private fun refuse(why: String): Int {
        Log.i(TAG, "service refused: $why")
        // A service started with startForegroundService must still promote before stopping,
        // so promote briefly, then remove the notification and stop.
        try {
            val notification = buildNotification(applicationContext, System.currentTimeMillis())
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "refusal promote: ${e.javaClass.simpleName}")
        }
        // Runs even when the promotion above threw; STOP_FOREGROUND_REMOVE also clears the
        // notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Returns false only when the request throws SecurityException synchronously. Asynchronous
     * failures reach the failure listener, which stores a reason and stops the service.
     */
    private fun requestUpdates(intervalMs: Long): Boolean {
        val client = LocationServices.getFusedLocationProviderClient(applicationContext)
        val cb = object : LocationCallback() {
            // record comes before || seen, so every fix in the batch is recorded even after one
            // succeeded; reversing the operands would skip the rest by short-circuit. The
            // generation read is the field's value when the batch arrives.
            override fun onLocationResult(result: LocationResult) {
                // Record every fix in the batch; if any was recorded while a burst is open,
                // upload right away off the callback thread.
                val any = result.locations.fold(false) { seen, fix ->
                    SightingIngest.record(applicationContext, fix, "service", generation) || seen
                }
                // A burst upload follows only when at least one fix was recorded and now <
                // burstUntilMs; with the 120_000 ms burst, a fix two minutes after a geofence
                // start no longer triggers one.
                if (any && ServicePolicy.burstWanted(burstUntilMs, System.currentTimeMillis())) {
                    executor?.execute {
                        try {
                            Uploader(applicationContext).uploadOnce("burst")
                        } catch (e: Exception) {
                            Log.w(TAG, "burst upload: ${e.javaClass.simpleName}")
                        }
                    }
                }
            }
        }
        // The fastest interval is half the requested one, so 10_000 gives 5_000.
        // setMaxUpdateAgeMillis limits the age of an accepted cached fix to ten minutes.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .setMaxUpdateAgeMillis(10 * 60_000L)
            .build()
        // Captured so the failure listener can tell whether the service has since moved to a new
        // generation.
        val myGeneration = generation
        try {
            // Results are delivered on the main looper, the same thread as the tick.
            client.requestLocationUpdates(request, cb, Looper.getMainLooper())
                // Failures may also arrive asynchronously; only the generation that made the
                // request reacts to them.
                .addOnFailureListener { e ->
                    if (generation != myGeneration) return@addOnFailureListener
                    Log.w(TAG, "requestLocationUpdates failed: ${e.javaClass.simpleName}")
                    SensorStore.get(applicationContext).setDarkNow(
                        if (e is SecurityException) "permission_fine"
                        else "registrations_lost"
                    )
                    // Clearing callback keeps onDestroy from removing a registration that failed.
                    callback = null
                    stopSelf()
                }
            // fused and callback are set only when the call returned without throwing.
            fused = client
            callback = cb
            return true
        } catch (e: SecurityException) {
            SensorStore.get(applicationContext).setDarkNow("permission_fine")
            return false
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears the flag, stops the tick, then releases the registration and the executor. shutdown
     * lets a queued upload finish but accepts no new ones, and a late callback finds executor null
     * and skips its upload.
     */
    override fun onDestroy() {
        running = false
        handler.removeCallbacks(tick)
        callback?.let { cb ->
            try {
                fused?.removeLocationUpdates(cb)
            } catch (e: Exception) {
                // Best effort: the service is going away anyway.
            }
        }
        callback = null
        executor?.shutdown()
        executor = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "KlockySensor"
        const val NOTIFICATION_ID = 19276
        const val WORKER_NOTIFICATION_ID = 19277
        const val CHANNEL_ID = "klocky_sensor"

        /** Cheap single-process read of lifecycle truth; only the owning process flips it. */
        @Volatile
        var running = false
            private set

        /**
         * Creates the channel at low importance only if it is absent, so repeated calls do not
         * recreate it. Below API 26 there are no channels and it returns at once.
         */
        fun ensureChannel(ctx: Context) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Attendance tracking",
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        description = "Shown while Gartevan tracks your attendance during your shift"
                        setShowBadge(false)
                    }
                )
            }
        }

        fun buildNotification(ctx: Context, untilMs: Long): Notification {
            ensureChannel(ctx)
            // Hours and minutes only, in the default locale; for example, an untilMs at 17:30
            // local time shows 17:30.
            val until = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(untilMs))
            val builder =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Notification.Builder(ctx, CHANNEL_ID)
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(ctx)
                }
            // A tap opens the app's launch activity when one exists. FLAG_UPDATE_CURRENT refreshes
            // an existing PendingIntent with this intent, and FLAG_IMMUTABLE is required from API
            // 31.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { launch ->
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        ctx, 19216, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            // Ongoing and alert-once keep the re-posts from notifyUntil from alerting again.
            return builder
                .setContentTitle("Gartevan")
                .setContentText("Gartevan is tracking your attendance until $until")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }

        /**
         * Start the service only if the prerequisites hold and a window is open. `trigger`
         * says why; `false` means nothing was started. The service re-validates in
         * onStartCommand regardless.
         */
        fun start(context: Context, trigger: String): Boolean {
            // Runs the same prerequisite and window checks as onStartCommand, so a start that
            // would be refused is skipped here. True means only that the start intent was sent.
            val ctx = context.applicationContext
            val store = SensorStore.get(ctx)
            val dark = Prereqs.check(ctx, store)
            if (dark != null) {
                store.setDarkNow(dark)
                Log.i(TAG, "start($trigger) skipped: dark=$dark")
                return false
            }
            if (WindowSelector.inWindow(store.config(), System.currentTimeMillis()) == null) {
                Log.i(TAG, "start($trigger) skipped: no window now")
                return false
            }
            // This extra is what onStartCommand passes to burstUntil.
            val intent = Intent(ctx, SensorService::class.java)
                .putExtra("trigger", trigger)
            return try {
                // From API 26, a foreground-service start obliges the service to promote soon,
                // which onStartCommand does on every path, including refuse.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
                true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "start($trigger) refused: ${e.javaClass.simpleName}")
                SensorStore.get(ctx).setDarkNow("fgs_refused")
                false
            } catch (e: SecurityException) {
                Log.w(TAG, "start($trigger) refused: ${e.javaClass.simpleName}")
                SensorStore.get(ctx).setDarkNow("fgs_refused")
                false
            }
        }

        /** Stopping the service is the termination path: it clears the FLP registration. */
        fun stop(context: Context) {
            // Any exception from stopService is logged by class name and swallowed, so callers
            // never see it.
            val ctx = context.applicationContext
            try {
                ctx.stopService(Intent(ctx, SensorService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "stop: ${e.javaClass.simpleName}")
            }
        }
    }
}
