/*
 * Arms and tears down push-based location sensing. apply first checks prerequisites and the stored
 * config, and on any failure it unregisters and records a dark reason in SensorStore. Otherwise it
 * registers a fused location stream, geofences for the selected window and AlarmManager alarms.
 * All of these deliver broadcasts to SightingReceiver. The stream and fence intents are tagged
 * with the store's current generation, so apply can remove an older generation's tokens and lost()
 * can ignore late failures from them. The facts fields registered, registeredGeneration,
 * registerFailures and dark are the state shared between apply, unregister and lost.
 */
package com.gartevan.klockysensor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Push-based arming: one fused location request with a PendingIntent,
 * geofences for the selected window, and AlarmManager alarms for the
 * window close, the next window's start and the pre-next refresh.
 * Registrations are generation-tagged so a delivery for an old
 * generation can be told apart by the receiver.
 */
object SensorRegistrar {

    private const val TAG = "KlockySensor"

    /**
     * getBroadcast returns the same PendingIntent for an equal request code and a
     * filterEquals-equal Intent, so each kind keeps its own fixed code; removal and cancel calls
     * only reach a registration built with the same code.
     */
    private const val RC_FIX = 19201
    private const val RC_GEOFENCE = 19202
    private const val RC_START_EXACT = 19203
    private const val RC_START_INEXACT = 19204
    private const val RC_CLOSE = 19205
    private const val RC_PRE_NEXT = 19206

    /**
     * Broadcast actions that SightingReceiver gets; result intents also embed the action in their
     * tagged data Uri.
     */
    const val ACTION_FIX = "com.gartevan.klockysensor.FIX"
    const val ACTION_GEOFENCE = "com.gartevan.klockysensor.GEOFENCE"
    const val ACTION_WINDOW_START_EXACT = "com.gartevan.klockysensor.WINDOW_START_EXACT"
    const val ACTION_WINDOW_START_INEXACT = "com.gartevan.klockysensor.WINDOW_START_INEXACT"
    const val ACTION_WINDOW_CLOSE = "com.gartevan.klockysensor.WINDOW_CLOSE"
    const val ACTION_PRE_NEXT_REFRESH = "com.gartevan.klockysensor.PRE_NEXT_REFRESH"

    const val EXTRA_GENERATION = "com.gartevan.klockysensor.GENERATION"

    /** Location stream interval: 15 min at balanced power accuracy. */
    const val STREAM_INTERVAL_MS = 15 * 60 * 1000L

    /** Pre-next refresh lead time before the next window opens. */
    const val PRE_NEXT_LEAD_MS = 15 * 60 * 1000L

    /**
     * Kept as Int because setLoiteringDelay takes an int; it also serves as the minimum geofence
     * expiration in registerFences.
     */
    const val DWELL_MS = 60 * 1000

    /**
     * Full rearm: registers the stream for the current generation,
     * replaces the fences and re-arms the window/pre-next alarms.
     * Returns the dark reason, or null when everything was registered.
     */
    fun apply(context: Context, trigger: String): String? {
        val appCtx = context.applicationContext
        val store = SensorStore.get(appCtx)
        val now = System.currentTimeMillis()

        // A non-null reason from Prereqs means sensing cannot run, so everything registered is
        // removed before the reason is stored and returned.
        Prereqs.check(appCtx, store)?.let { reason ->
            unregister(appCtx)
            store.setDarkNow(reason)
            Log.i(TAG, "apply($trigger): dark=$reason")
            return reason
        }

        val config = store.config()
        if (config == null) {
            unregister(appCtx)
            store.setDarkNow("not_configured")
            return "not_configured"
        }
        if (!config.enabled) {
            unregister(appCtx)
            val reason = DarkReason.fromConfigReason(config.reason) ?: DarkReason.NATIVE_OFF
            store.setDarkNow(reason)
            Log.i(TAG, "apply($trigger): server disabled reason=${config.reason}")
            return reason
        }

        // Either window may be null: a null selected leaves no fences and no close alarm, and a
        // null upcoming leaves no start or pre-next alarm.
        val selected = WindowSelector.select(config, now)
        val upcoming = WindowSelector.upcoming(config, now)

        // registeredGeneration is -1 after unregister, so the removal below runs only when a
        // different generation is actually registered; for example, a previous value of 3 and a
        // current value of 4 removes the gen-3 tokens.
        val generation = store.generation()
        val prevGeneration = store.facts().registeredGeneration
        // Tokens registered under a previous generation are removed.
        if (prevGeneration >= 0 && prevGeneration != generation) {
            removeTokens(appCtx, prevGeneration)
        }
        // Facts are marked registered before the registration calls run; the catch blocks below
        // and lost() overwrite this when registration fails.
        store.updateFacts { it.copy(dark = null, registered = true, registerFailures = 0, registeredGeneration = generation) }

        // Only synchronous throws land in these catches; asynchronous Task failures from the
        // stream and fence calls arrive later through lost().
        return try {
            registerStream(appCtx, generation)
            registerFences(appCtx, selected, now, generation)
            armAlarms(appCtx, selected, upcoming, now)
            Log.i(TAG, "apply($trigger): registered window=${selected != null} zones=${selected?.zones?.size ?: 0} upcoming=${upcoming != null}")
            null
        } catch (e: SecurityException) {
            // Location permission missing at registration time.
            unregister(appCtx)
            store.setDarkNow("permission_fine")
            "permission_fine"
        } catch (e: Exception) {
            Log.w(TAG, "apply($trigger) failed: ${e.javaClass.simpleName}")
            // registeredGeneration stays at the current generation here, so a retry of apply with
            // the same generation does not remove anything first.
            store.updateFacts { it.copy(registered = false, registerFailures = it.registerFailures + 1, dark = "registrations_lost") }
            "registrations_lost"
        }
    }

    /** Removes every registration and cancels all alarms. */
    fun unregister(context: Context) {
        val appCtx = context.applicationContext
        val store = SensorStore.get(appCtx)
        // With gen -1 only the untagged tokens are removed; with gen >= 0 both the tagged ones for
        // gen and the untagged ones are removed.
        val gen = store.facts().registeredGeneration
        // Remove the tokens of the last registered generation, and
        // additionally the untagged ones when a generation was registered.
        removeTokens(appCtx, if (gen >= 0) gen else null)
        if (gen >= 0) {
            removeTokens(appCtx, null)
        }
        SensorService.stop(appCtx)
        val am = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (am != null) {
            am.cancel(alarmIntent(appCtx, ACTION_WINDOW_START_EXACT, RC_START_EXACT))
            am.cancel(alarmIntent(appCtx, ACTION_WINDOW_START_INEXACT, RC_START_INEXACT))
            am.cancel(alarmIntent(appCtx, ACTION_WINDOW_CLOSE, RC_CLOSE))
            am.cancel(alarmIntent(appCtx, ACTION_PRE_NEXT_REFRESH, RC_PRE_NEXT))
        }
        // Resetting to -1 stops the next apply from removing a generation that is no longer
        // registered.
        store.updateFacts { it.copy(registered = false, registeredGeneration = -1) }
    }

    // --- Internals ---------------------------------------------------------

    private fun removeTokens(ctx: Context, generation: Int?) {
        // Each removal has its own try, so a failure removing location updates still lets the
        // geofence removal run.
        try {
            val fixIntent = resultIntent(ctx, ACTION_FIX, RC_FIX, generation)
            LocationServices.getFusedLocationProviderClient(ctx).removeLocationUpdates(fixIntent)
            // Only tagged PendingIntents are cancelled after removal; the untagged one is removed
            // from the client but left uncancelled.
            if (generation != null) {
                fixIntent.cancel()
            }
        } catch (e: Exception) {
            Log.w(TAG, "removeLocationUpdates($generation): ${e.javaClass.simpleName}")
        }
        try {
            val geoIntent = resultIntent(ctx, ACTION_GEOFENCE, RC_GEOFENCE, generation)
            LocationServices.getGeofencingClient(ctx).removeGeofences(geoIntent)
            if (generation != null) {
                geoIntent.cancel()
            }
        } catch (e: Exception) {
            Log.w(TAG, "removeGeofences($generation): ${e.javaClass.simpleName}")
        }
    }

    private fun registerStream(ctx: Context, generation: Int) {
        // With the 15-minute interval this gives a 900000 ms interval, a 300000 ms fastest rate,
        // and up to 1800000 ms of batching delay.
        val request = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, STREAM_INTERVAL_MS)
            .setMinUpdateIntervalMillis(STREAM_INTERVAL_MS / 3)
            .setMaxUpdateDelayMillis(STREAM_INTERVAL_MS * 2)
            .build()
        val intent = resultIntent(ctx, ACTION_FIX, RC_FIX, generation)
        LocationServices.getFusedLocationProviderClient(ctx)
            .requestLocationUpdates(request, intent)
            .addOnFailureListener { lost(ctx, generation, "stream") }
    }

    private fun registerFences(ctx: Context, window: Window?, now: Long, generation: Int) {
        val client = LocationServices.getGeofencingClient(ctx)
        val intent = resultIntent(ctx, ACTION_GEOFENCE, RC_GEOFENCE, generation)
        // Existing fences on this generation's intent are cleared first, so a null window or one
        // with no zones leaves no fences at all.
        client.removeGeofences(intent)
        if (window == null || window.zones.isEmpty()) return

        // Fences expire at window close but never sooner than DWELL_MS: closeMs - now of 30000 ms,
        // or a negative value, becomes 60000 ms.
        val durationMs = (window.closeMs - now).coerceAtLeast(DWELL_MS.toLong())
        val geofences = window.zones.map { zone ->
            Geofence.Builder()
                .setRequestId(zone.id)
                .setCircularRegion(zone.lat, zone.lng, zone.radiusM.toFloat())
                .setExpirationDuration(durationMs)
                .setTransitionTypes(
                    Geofence.GEOFENCE_TRANSITION_ENTER or
                        Geofence.GEOFENCE_TRANSITION_DWELL or
                        Geofence.GEOFENCE_TRANSITION_EXIT
                )
                .setLoiteringDelay(DWELL_MS)
                .build()
        }
        // INITIAL_TRIGGER_ENTER makes a device that is already inside a zone receive an enter
        // event as soon as the fences are added.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
        client.addGeofences(request, intent)
            .addOnFailureListener { lost(ctx, generation, "fences") }
    }

    /**
     * Alarm intents carry no generation, so one PendingIntent per action covers every generation;
     * all four are cancelled first so alarms for earlier windows cannot fire.
     */
    private fun armAlarms(ctx: Context, selected: Window?, upcoming: Window?, now: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val exact = alarmIntent(ctx, ACTION_WINDOW_START_EXACT, RC_START_EXACT)
        val inexact = alarmIntent(ctx, ACTION_WINDOW_START_INEXACT, RC_START_INEXACT)
        val close = alarmIntent(ctx, ACTION_WINDOW_CLOSE, RC_CLOSE)
        val preNext = alarmIntent(ctx, ACTION_PRE_NEXT_REFRESH, RC_PRE_NEXT)

        am.cancel(exact)
        am.cancel(inexact)
        am.cancel(close)
        am.cancel(preNext)

        if (selected != null && selected.closeMs > now) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, selected.closeMs, close)
        }
        if (upcoming != null && upcoming.startMs > now) {
            // From Android 12 exact alarms need permission; without it the start alarm uses the
            // inexact action, so the receiver can tell which kind fired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, upcoming.startMs, inexact)
            } else {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, upcoming.startMs, exact)
                } catch (e: SecurityException) {
                    // If the exact call still throws SecurityException, the inexact alarm is set
                    // instead.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, upcoming.startMs, inexact)
                }
            }
            // For an upcoming start at 10:00, the refresh is set for 9:45; it is skipped when that
            // time has already passed.
            val preNextAt = upcoming.startMs - PRE_NEXT_LEAD_MS
            if (preNextAt > now) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preNextAt, preNext)
            }
        }
    }

    /** Registration failure callback. Only marks the registrations lost
     *  if this generation is still the current one -- a late failure
     *  callback for an old generation must not clobber a newer state. */
    private fun lost(ctx: Context, generation: Int, what: String) {
        Log.w(TAG, "registration failed: $what")
        val store = SensorStore.get(ctx)
        // A failure for a generation other than the store's current one is only logged.
        if (store.generation() != generation) return
        store.updateFacts { it.copy(
            registered = false,
            registerFailures = it.registerFailures + 1,
            dark = "registrations_lost",
        ) }
    }

    /**
     * Builds the result PendingIntent for location and geofence deliveries.
     *
     * FLAG_MUTABLE because the OS fills in the result extras at
     * delivery time. When a generation is given, the intent's data Uri
     * carries it (plus an explicit EXTRA_GENERATION), so intents of
     * different generations are not equal under filterEquals. With
     * generation=null the untagged intent is built.
     */
    fun resultIntent(ctx: Context, action: String, rc: Int, generation: Int? = null): PendingIntent {
        val intent = Intent(ctx, SightingReceiver::class.java).setAction(action)
        if (generation != null) {
            intent.data = Uri.parse("klocky-sensor://$action/$generation")
            intent.putExtra(EXTRA_GENERATION, generation)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // creating a new one.
        return PendingIntent.getBroadcast(
            ctx, rc, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Immutable and untagged: each action and request code pair maps to one PendingIntent, which
     * armAlarms and unregister both rebuild to cancel.
     */
    fun alarmIntent(ctx: Context, action: String, rc: Int): PendingIntent {
        val intent = Intent(ctx, SightingReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            ctx, rc, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
