/*
 * Performs one authenticated GET for the sensor configuration and turns the reply into store
 * updates and registration changes. refresh checks prerequisites, revalidates the base URL and
 * takes a Capture of generation and credential revision. It then either applies a 2xx body through
 * SensorConfigJson or maps an error through UploadPolicy.decide. Each store write after the
 * request is passed that capture or runs inside ifCurrent for its generation. refreshIfDue first
 * decides from the active config, cadence and last fetch time whether to call refresh at all.
 */
package com.gartevan.klockysensor

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches `/kapi/v1/attendance/mobile/sensor-config/` and applies the result.
 *
 * Shared by [ConfigRefreshWorker] and the due-check in [refreshIfDue].
 */
object ConfigFetcher {

    private const val TAG = "KlockySensor"

    /**
     * One refresh. Returns whether the config was applied.
     */
    fun refresh(context: Context, trigger: String): Boolean {
        val app = context.applicationContext
        val store = SensorStore.get(app)
        val nowMs = System.currentTimeMillis()

        val unlocked = store.secure()

        // Store prerequisites first, then device prerequisites; any failure goes dark.
        val unusable = Prereqs.checkStore(unlocked, nowMs, requireConfig = false)
            ?: Prereqs.checkDevice(app)
        // Going dark here uses setDarkNow rather than the generation-fenced setDark, as no request
        // has started and no capture exists yet.
        if (unusable != null) {
            SensorRegistrar.unregister(app)
            store.setDarkNow(unusable)
            Log.i(TAG, "refresh($trigger): dark=$unusable")
            return false
        }

        // A missing owner or credential returns false without touching the store or the
        // registration.
        val owner = unlocked.owner ?: return false
        val credential = unlocked.credential ?: return false
        // Re-validate the stored base URL before the request carries the bearer.
        // A bad persisted value must withhold the credential, not follow it.
        val baseUrl = BaseUrlPolicy.acceptStored(app, unlocked.baseUrl)
            ?: return false
        // Captured *before* the request: applyConfig refuses the body if the store
        // moved underneath it.
        val capture = Capture(unlocked.generation, unlocked.credentialRev)

        val res = Http.get("${baseUrl.trimEnd('/')}/kapi/v1/attendance/mobile/sensor-config/", credential.token)
        // The body's code is read before the status is checked, so it serves both the log line and
        // the non-2xx decision.
        val code = UploadPolicy.codeOf(res.body)
        Log.i(TAG, "refresh($trigger): status=${res.status} code=$code")

        if (res.status in 200..299) {
            // The 2xx contract carries the sensor/window decision in `data`.
            val data = try {
                // A null body, malformed JSON, or a missing or non-object data field all end as
                // null here, and refresh returns false with no store change.
                res.body?.let { JSONObject(it) }?.optJSONObject("data")
            } catch (_: JSONException) {
                null
            }
            if (data == null) return false

            return when (
                val parse = SensorConfigJson.parseAndValidate(data, owner.employeeUu, nowMs)
            ) {
                is ConfigParse.Refused -> {
                    // Only EXPIRED maps to config_expired; WRONG_OWNER, INVALID and any other
                    // reason all go dark as not_configured.
                    val reason = if (parse.reason == ConfigParse.EXPIRED) {
                        "config_expired"
                    } else {
                        "not_configured"
                    }
                    store.ifCurrent(capture.generation) {
                        // Unregistering and stopping the service happen only when setDark reports
                        // true for this generation.
                        if (store.setDark(capture.generation, reason)) {
                            SensorRegistrar.unregister(app)
                            SensorService.stop(app)
                        }
                    }
                    Log.w(TAG, "refresh($trigger): payload refused ${parse.reason} (${parse.detail})")
                    false
                }
                is ConfigParse.Ok -> {
                    val config = parse.config
                    // A rotated credential is adopted before the body is applied.
                    config.rotation?.let {
                        // A false return is only logged; the body below is still offered to
                        // applyConfig.
                        if (!store.applyRotation(capture, it)) {
                            Log.i(TAG, "rotation ignored: store moved")
                        }
                    }
                    // Generation-fenced inside [SensorStore]: a config from a
                    // dead capture is dropped at the store boundary.
                    if (store.applyConfig(capture.generation, config.raw)) {
                        // Both branches return true once applyConfig has accepted the body, so a
                        // disabled config still counts as applied.
                        if (config.enabled) {
                            SensorRegistrar.apply(app, "refresh:$trigger")
                            true
                        } else {
                            // Unlike the refused path, unregister and stop here do not depend on
                            // setDark's result; they run whenever the capture's generation is
                            // still current.
                            store.ifCurrent(capture.generation) {
                                SensorRegistrar.unregister(app)
                                SensorService.stop(app)
                                store.setDark(
                                    capture.generation,
                                    DarkReason.fromConfigReason(config.reason) ?: DarkReason.NATIVE_OFF,
                                )
                            }
                            true
                        }
                    } else {
                        Log.i(TAG, "refresh($trigger): config ignored, generation moved")
                        false
                    }
                }
            }
        }

        // For non-2xx replies only these two outcomes change state; every other outcome falls
        // through to return false.
        when (UploadPolicy.decide(res.status, code, res.retryAfterS)) {
            Outcome.CredentialExpired -> {
                store.ifCurrent(capture.generation) {
                    if (store.markCredentialUnusable(capture, "credential_expired")) {
                        SensorRegistrar.unregister(app)
                        SensorService.stop(app)
                    }
                }
            }
            Outcome.NativeOff -> store.ifCurrent(capture.generation) {
                if (store.markCredentialUnusable(capture, "native_off")) {
                    // native_off differs from credential_expired in also wiping the sighting queue
                    // before unregistering.
                    SightingQueue.get(app).wipeAll()
                    SensorRegistrar.unregister(app)
                    SensorService.stop(app)
                }
            }
            else -> {}
        }
        return false
    }

    /**
     * Refreshes the config if it is due. Only for an armed owner.
     *
     * With a valid, unexpired config the refresh is due once the idle cadence has
     * elapsed since the last fetch; earlier only when a window starts within 15
     * minutes and at least a minute has passed since the last fetch. Without a
     * usable config it always refreshes.
     */
    fun refreshIfDue(context: Context, trigger: String): Boolean {
        val app = context.applicationContext
        val store = SensorStore.get(app)
        val now = System.currentTimeMillis()
        val unlocked = store.secure()

        // A missing owner gives a null phase and returns false.
        if (unlocked.owner?.phase != "armed") return false

        val active = store.config()
        val facts = store.facts()
        val cadence = active?.cadence ?: Cadence.DEFAULT
        val idleMs = cadence.idleS * 1000L
        // With no recorded fetch lastMs is 0, so sinceLastMs is the whole current epoch time and
        // the idle interval has always passed.
        val lastMs = facts.lastConfigFetchMs ?: 0L
        if (active != null && !active.isExpired(now)) {
            val sinceLastMs = now - lastMs
            if (sinceLastMs < idleMs) {
                val window = WindowSelector.upcoming(active, now)
                // Example with the default 900000 ms idle: last fetch 300 s ago and a window
                // starting in 10 min clears all three conditions, so it refreshes early. If the
                // last fetch was only 30 s ago, it waits.
                if (window == null || window.startMs - now > 15 * 60_000L || sinceLastMs < 60_000L) {
                    return false
                }
            }
        }
        return refresh(app, "due:$trigger")
    }
}
