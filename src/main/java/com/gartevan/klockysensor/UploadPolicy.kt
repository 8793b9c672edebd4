/*
 * Turns a batch upload's HTTP status and response code into an Outcome, and builds the JSON body
 * for a batch of stored sightings. codeOf pulls the code from a response body for decide, and
 * serialize writes one entry per row under a shared installation id.
 */
package com.gartevan.klockysensor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object UploadPolicy {

    /** Backoff for 429 without a usable Retry-After; 503 store_not_ready backs
     *  off longer. */
    const val BACKOFF_429_MS: Long = 60_000
    /**
     * Fallback wait for 503 store_not_ready when Retry-After gives no positive value.
     */
    const val BACKOFF_STORE_MS: Long = 300_000
    const val OFF_FOR_DAY_MS: Long = 86_400_000

    /**
     * Codes on a batch 403 that mean the native source is off. Any other 403
     * drops for the day.
     */
    val NATIVE_OFF_CODES: Set<String> = setOf("sensor_not_enabled", "native_off")

    /** The stable `code` off a JSON response body, if any. */
    fun codeOf(body: String?): String? {
        // Null or blank bodies have no code.
        if (body.isNullOrBlank()) return null
        return try {
            val o = JSONObject(body)
            // A present but null code gives null; a non-string code comes back as its string form.
            if (o.has("code") && !o.isNull("code")) o.optString("code") else null
        } catch (e: JSONException) {
            null
        }
    }

    /** Map a batch response to an outcome. A 403 with a native-off code is
     *  `NativeOff`; any other 403 or a 404 is `DropOffForDay`. */
    fun decide(status: Int, code: String?, retryAfterS: Int? = null): Outcome = when {
        // Order matters: the native-off 403 must be tested before the general 403 and 404 case.
        status in 200..299 -> Outcome.DeleteSent
        status == 401 -> Outcome.CredentialExpired
        status == 403 && code in NATIVE_OFF_CODES -> Outcome.NativeOff
        status == 403 || status == 404 -> Outcome.DropOffForDay
        // Retry-After 30 gives 30000 ms; absent, zero or negative falls back to 60000.
        status == 429 -> Outcome.Backoff(
            (retryAfterS?.toLong()?.times(1000))?.takeIf { it > 0 } ?: BACKOFF_429_MS,
        )
        status == 503 && code == "store_not_ready" -> Outcome.Backoff(
            (retryAfterS?.toLong()?.times(1000))?.takeIf { it > 0 } ?: BACKOFF_STORE_MS,
        )
        // Status 0 and a 503 without store_not_ready land here as Keep.
        status == 0 || status == 408 || status >= 500 -> Outcome.Keep
        status == 400 -> Outcome.Drop
        // 401, 403, 404, 408 and 429 were taken above, so this drops the remaining client errors.
        status in 400..499 -> Outcome.Drop
        else -> Outcome.Keep
    }

    /** Build the batch upload body with a single top-level source. */
    @Throws(JSONException::class)
    fun serialize(installationId: String, rows: List<SightingRow>): JSONObject {
        val sightings = JSONArray()
        for (row in rows) {
            sightings.put(JSONObject().apply {
                put("at", SensorConfigJson.isoUtc(row.atMs))
                put("lat", row.lat)
                put("lng", row.lng)
                // Missing optional values are written as explicit JSON null, not omitted.
                put("accuracy_m", row.accuracyM ?: JSONObject.NULL)
                put("inside", row.inside ?: JSONObject.NULL)
                put("mock", row.mock)
                put("battery", row.battery ?: JSONObject.NULL)
                put("transition", row.transition ?: JSONObject.NULL)
                put("idempotency_key", row.key)
            })
        }
        return JSONObject().apply {
            put("source", "native")
            put("installation_id", installationId)
            put("sightings", sightings)
        }
    }
}
