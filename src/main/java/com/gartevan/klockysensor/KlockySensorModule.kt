/*
 * Connects a JavaScript caller to the native sensor. Each exported function first gets the
 * application context and returns a fixed fallback when there is none. It then hands off to
 * private helpers that work through SensorStore, SightingQueue, SensorRegistrar, SensorService and
 * UploadWorker. Install and arm take an expected generation, so a caller reads it first with
 * readGeneration; a mismatch returns a refusal carrying the store's current generation. Arming and
 * reconcile register sensors, schedule uploads and may start the service, while invalidate and
 * clear undo all of that.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.os.SystemClock
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import kotlin.math.abs

// Expo module exposing install, arm, credential, health and reconcile
// calls of the native sensor, plus the coarse onHealth event.
class KlockySensorModule : Module() {
  companion object {
    private const val TAG = "KlockySensor"
  }

  override fun definition() = ModuleDefinition {
    Name("KlockySensor")

    // onHealth is sent after each reconcile call.
    Events("onHealth")

    Function("isSupported") { appContext.reactContext != null }

    AsyncFunction("install") { args: Map<String, Any?> ->
      val ctx = context() ?: return@AsyncFunction refused(0, "no_credential")
      install(ctx, args)
    }

    AsyncFunction("arm") { expectedGeneration: Double ->
      val ctx = context() ?: return@AsyncFunction false
      // JS numbers arrive as Double, so a fractional generation is truncated toward zero: 3.7
      // becomes 3.
      arm(ctx, expectedGeneration.toInt())
    }

    AsyncFunction("hasCredential") { identity: Map<String, Any?> ->
      val ctx = context() ?: return@AsyncFunction mapOf(
        "present" to false, "usable" to false, "expiresAtMs" to null,
      )
      val id = identityOf(identity) ?: return@AsyncFunction mapOf(
        "present" to false, "usable" to false, "expiresAtMs" to null,
      )
      // credentialFor yields a triple whose third part is the expiry in milliseconds, or null when
      // there is none.
      val (present, usable, expires) = SensorStore.get(ctx).credentialFor(id)
      mapOf("present" to present, "usable" to usable, "expiresAtMs" to expires?.toDouble())
    }

    // invalidate and clear share the same path.
    AsyncFunction("invalidate") {
      val ctx = context() ?: return@AsyncFunction false
      invalidate(ctx)
    }
    AsyncFunction("clear") {
      val ctx = context() ?: return@AsyncFunction false
      invalidate(ctx)
    }

    AsyncFunction("getHealth") {
      // Without a context the caller still gets a complete health map, built from defaults.
      val ctx = context() ?: return@AsyncFunction unsupportedHealth()
      health(ctx).toMap()
    }

    AsyncFunction("reconcile") {
      val ctx = context() ?: return@AsyncFunction unsupportedHealth()
      reconcile(ctx)
      // Health is read only after reconcile, so the event and the return value carry the same
      // snapshot, including any changes reconcile made.
      val h = health(ctx)
      sendEvent("onHealth", h.toMap())
      h.toMap()
    }

    // The store's committed generation; 0 when no context is available.
    AsyncFunction("readGeneration") {
      val ctx = context() ?: return@AsyncFunction 0
      SensorStore.get(ctx).generation()
    }

    // Opens the OEM autostart settings for the given placement; false
    // when no context is available.
    Function("openKeepRunning") { placement: String ->
      val ctx = context() ?: return@Function false
      OemAutostart.open(ctx, placement)
    }
  }

  /**
   * This is null whenever React has no context, and every exported function checks for that first.
   */
  private fun context(): Context? = appContext.reactContext?.applicationContext

  private fun refused(generation: Int, reason: String): Map<String, Any?> =
    mapOf("ok" to false, "generation" to generation, "reason" to reason)

  private fun health(ctx: Context): Health {
    val store = SensorStore.get(ctx)
    // If the queue count fails, health reports 0 pending instead of failing.
    val pending = try { SightingQueue.get(ctx).count() } catch (_: Exception) { 0 }
    val now = System.currentTimeMillis()
    // The last argument estimates the wall-clock time of boot: now 1,000,000 ms with 400,000 ms
    // since boot gives 600,000.
    return Health.from(
      store.secure(),
      store.facts(),
      pending,
      Prereqs.gmsAvailable(ctx),
      SensorService.running,
      now,
      now - SystemClock.elapsedRealtime(),
    )
  }

  /**
   * The snapshot has empty secure state, not_configured facts, nothing pending, no GMS and no
   * running service.
   */
  private fun unsupportedHealth(): Map<String, Any?> =
    Health.from(
      SecureState(),
      Facts("not_configured"),
      0,
      false,
      false,
    ).toMap()

  /**
   * Validates the arguments and config, checks the expected generation,
   * wipes the previous owner's data when the owner changes, then commits
   * the install and arms it if asked.
   */
  private fun install(ctx: Context, args: Map<String, Any?>): Map<String, Any?> {
    val store = SensorStore.get(ctx)
    val queue = SightingQueue.get(ctx)
    val now = System.currentTimeMillis()

    // Every refusal reports the store's current generation, so the caller can re-read and retry.
    val expectedGeneration = num(args["expectedGeneration"])?.toInt()
      ?: return refused(store.generation(), "generation")
    @Suppress("UNCHECKED_CAST")
    val identity = (args["identity"] as? Map<String, Any?>)?.let { identityOf(it) }
      ?: return refused(store.generation(), "invalid_config")
    @Suppress("UNCHECKED_CAST")
    val configMap = args["config"] as? Map<String, Any?>
      ?: return refused(store.generation(), "invalid_config")
    // Only a boolean true arms; a string such as "true" leaves the install unarmed.
    val armed = args["armed"] == true

    // A null from BaseUrlPolicy refuses the whole install.
    val base = BaseUrlPolicy.acceptStored(ctx, args["baseUrl"] as? String)
      ?: return refused(store.generation(), "invalid_config")

    @Suppress("UNCHECKED_CAST")
    val credentialMap = args["credential"] as? Map<String, Any?>
    // The credential is optional, and a missing map leaves it null. A map that is present but
    // malformed refuses the install.
    val credential = credentialMap?.let {
      val token = it["token"] as? String ?: return refused(store.generation(), "no_credential")
      val exp = num(it["expiresAtMs"])
        ?: return refused(store.generation(), "no_credential")
      // An expiry equal to now counts as expired, so exp must be strictly later than the current
      // time.
      if (token.isBlank() || exp <= now) return refused(store.generation(), "no_credential")
      Credential(token, exp, true)
    }

    // Converting the map to JSON can throw on values it cannot hold, and that is reported as
    // invalid_config.
    val rootJson = try { JSONObject(configMap) } catch (_: Exception) {
      return refused(store.generation(), "invalid_config")
    }

    val parsed = SensorConfigJson.parseAndValidate(rootJson, identity.employeeUu, now)
    val parsedOk = when (parsed) {
      is ConfigParse.Refused -> {
        // Only wrong_owner is passed through unchanged. Every other parse reason becomes
        // invalid_config, and the precise reason and detail go to the log.
        val reason = if (parsed.reason == "wrong_owner") "wrong_owner" else "invalid_config"
        Log.i(TAG, "install refused: ${parsed.reason} (${parsed.detail})")
        return refused(store.generation(), reason)
      }
      is ConfigParse.Ok -> parsed
    }

    // Refuse when the committed generation is not the one the caller expects.
    if (store.generation() != expectedGeneration) {
      // This check runs after all validation, so a malformed request is refused for its content
      // even when its generation is also stale.
      return refused(store.generation(), "generation")
    }

    // A different owner: once store.install commits it, stop collection and wipe its sightings.
    val ownerDiffers = store.ownerDiffers(identity)
    // The store can still refuse here with its own generation and reason, and those are returned
    // as given, with the previous owner's collection and sightings left alone.
    return when (val out = store.install(
      identity, parsedOk.config.raw, credential, expectedGeneration, armed, base,
    )) {
      is InstallOutcome.Refused ->
        refused(out.generation, out.reason)
      is InstallOutcome.Ok -> {
        // Collection stops before the wipe.
        if (ownerDiffers) {
          SensorRegistrar.unregister(ctx)
          SensorService.stop(ctx)
          queue.wipeAll()
        }
        // Drop sightings of other generations, then apply any rotation
        // carried by the config.
        queue.wipeOther(out.generation)
        // The rotation is applied only after a successful commit, against the state captured at
        // that moment.
        parsedOk.config.rotation?.let { store.applyRotation(store.capture(), it) }
        if (armed) afterArm(ctx)
        Log.i(
          TAG,
          "install ok generation=${out.generation} armed=$armed " +
              "enabled=${parsedOk.config.enabled}",
        )
        // The success map has the same keys as a refusal, minus reason.
        mapOf("ok" to true, "generation" to out.generation)
      }
    }
  }

  private fun arm(ctx: Context, expectedGeneration: Int): Boolean {
    val applied = SensorStore.get(ctx).arm(expectedGeneration)
    // When the store does not apply the arm, no registration, scheduling or service start happens.
    if (!applied) return false
    afterArm(ctx)
    return true
  }

  /**
   * Registers the sensors, schedules periodic uploads and, when the
   * registration succeeded and the current time is inside a window,
   * starts the sensor service.
   */
  private fun afterArm(ctx: Context) {
    val sensors = SensorRegistrar.apply(ctx, "arm")
    // Periodic uploads are scheduled even when sensor registration returns a non-null result.
    UploadWorker.enqueuePeriodic(ctx)
    val now = System.currentTimeMillis()
    if (sensors == null && WindowSelector.inWindow(SensorStore.get(ctx).config(), now) != null) {
      SensorService.start(ctx, "arm")
    }
  }

  /**
   * Invalidates the stored install, then unregisters the sensors, stops
   * the service, wipes all sightings and cancels the upload work.
   */
  private fun invalidate(ctx: Context): Boolean {
    // The store is invalidated first, then the runtime teardown follows. The result is true in
    // every case, and the committed value is only logged.
    val committed = SensorStore.get(ctx).invalidate()
    SensorRegistrar.unregister(ctx)
    SensorService.stop(ctx)
    SightingQueue.get(ctx).wipeAll()
    UploadWorker.cancelAll(ctx)
    Log.i(TAG, "invalidated generation=$committed")
    return true
  }

  private fun identityOf(map: Map<*, *>): Identity? {
    val employee = (map["employeeUu"] as? String)?.trim() ?: ""
    val installation = (map["installationId"] as? String)?.trim() ?: ""
    // Both values are trimmed first. A non-string or blank value, or an installation id over 64
    // characters, gives null.
    if (employee.isEmpty() || installation.isEmpty() || installation.length > 64) return null
    return Identity(employee, installation)
  }

  /**
   * For an armed owner: re-registers the sensors and, on success, schedules
   * uploads and starts the service if inside a window and not running.
   * Always asks the config fetcher to refresh if due.
   */
  private fun reconcile(ctx: Context) {
    val store = SensorStore.get(ctx)
    val secure = store.secure()
    // Without an owner in the armed phase this returns at once, so the config refresh below is
    // skipped too.
    if (secure.owner == null || secure.owner.phase != "armed") return
    val sensors = SensorRegistrar.apply(ctx, "reconcile")
    if (sensors == null) {
      UploadWorker.enqueuePeriodic(ctx)
      // An immediate upload is queued alongside the periodic one.
      UploadWorker.enqueueNow(ctx, "reconcile")
      val now = System.currentTimeMillis()
      // Unlike afterArm, this also checks that the service is not already running before it starts
      // it.
      if (WindowSelector.inWindow(store.config(), now) != null && !SensorService.running) {
        SensorService.start(ctx, "reconcile")
      }
    }
    ConfigFetcher.refreshIfDue(ctx, "reconcile")
  }

  // Coerces a JS number or numeric string to Long; non-finite numbers give null.
  private fun num(value: Any?): Long? = when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Double -> if (abs(value) <= Double.MAX_VALUE) value.toLong() else null
    is Float -> if (abs(value) <= Float.MAX_VALUE) value.toLong() else null
    is String -> value.toLongOrNull()
    else -> null
  }

}
