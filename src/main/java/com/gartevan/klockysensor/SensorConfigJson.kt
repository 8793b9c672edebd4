/*
 * Turns a sensor-config JSON body into a SensorConfig, or into a Refused carrying a reason code
 * and a detail string. parse does the structural checks alone, and validate adds the owner and
 * expiry checks. parseAndValidate runs the two in that order, while parseStored re-reads saved
 * text with parse only. Windows go through parseWindow, whose Slot wrapper tells an absent window
 * apart from a broken one, and timestamps go through parseIsoMs, which insists on an explicit
 * offset. isoUtc writes epoch milliseconds in a form that parseIsoMs accepts back.
 */
package com.gartevan.klockysensor

import java.util.GregorianCalendar
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * Parse + validate the sensor-config response body **in pure
 * Kotlin** — no `android.*`, top-level `object`, `kotlin.*` + `org.json` only.
 */
object SensorConfigJson {

    /** Run parse→validate for a body; returns the parse result or the validation refusal. */
    fun parseAndValidate(json: JSONObject, expectedEmployeeUu: String, nowMs: Long): ConfigParse {
        val parsed = parse(json)
        // A structural refusal is returned as is, so validate only ever sees a fully built config.
        if (parsed !is ConfigParse.Ok) return parsed
        val gate = validate(parsed.config, expectedEmployeeUu, nowMs)
        // A validation refusal takes the place of the Ok result; when validate returns null, the
        // parsed Ok passes through unchanged.
        return gate ?: parsed
    }

    /**
     * Re-parse stored raw JSON. Returns the config when the stored text parses,
     * otherwise null.
     */
    fun parseStored(text: String): SensorConfig? {
        // parse catches its own JSONException, so this catch covers malformed text in the
        // JSONObject constructor. A Refused result also becomes null. Owner and expiry are not
        // checked here, and because raw has no rotation member, the re-parsed config has rotation
        // null.
        return try {
            (parse(JSONObject(text)) as? ConfigParse.Ok)?.config
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Parse a config body. Returns [ConfigParse.Ok] when the structural checks
     * pass; otherwise the matching [ConfigParse.Refused].
     */
    fun parse(json: JSONObject): ConfigParse {
        return try {
            // A body without "enabled" counts as disabled, so the mode and window rules below do
            // not apply to it.
            val enabled = json.optBoolean("enabled", false)
            // The return inside the inline ifEmpty lambda leaves parse itself with the refusal.
            val version = json.optString("version", "").ifEmpty {
                return ConfigParse.Refused("invalid_config", "version missing")
            }
            // An empty string is mapped to null so that a missing expires_at and an unparseable
            // one give the same refusal; a timestamp without an offset is also refused.
            val expiresAt = parseIsoMs(json.optString("expires_at", "").ifEmpty { null })
                ?: return ConfigParse.Refused("invalid_config", "expires_at unparseable")
            val employeeUu = json.optString("employee_uu", "").ifEmpty {
                return ConfigParse.Refused("invalid_config", "employee_uu missing")
            }
            val mode = json.optString("mode", "")
            // isNull is true for a missing key as well as for JSON null, so both give a null
            // reason.
            val reason: String? = if (json.isNull("reason")) null else json.optString("reason", "")

            // parseWindow yields null only for a window that is present but broken; an absent
            // window arrives as Slot(null) and passes this check.
            val window = parseWindow(json, "window")
                ?: return ConfigParse.Refused("invalid_config", "window invalid")
            val nextWindow = parseWindow(json, "next_window")
                ?: return ConfigParse.Refused("invalid_config", "next_window invalid")

            // mode must be "on" when enabled; an enabled body must carry a window.
            if (enabled && mode != "on") {
                return ConfigParse.Refused("invalid_config", "mode is not on")
            }
            // Either window or next_window is enough; a disabled body may carry neither.
            if (enabled && window.value == null && nextWindow.value == null) {
                return ConfigParse.Refused("invalid_config", "enabled without a window")
            }

            // Missing keys take the DEFAULT values, and every value is then floored: for example
            // in_window_s 5 becomes 10, idle_s 30 becomes 60, and a negative quiet_exit_s becomes
            // 0. A missing cadence object uses DEFAULT without flooring.
            val cadence = json.optJSONObject("cadence")?.let { c ->
                Cadence(
                    inWindowS = c.optInt("in_window_s", Cadence.DEFAULT.inWindowS).coerceAtLeast(10),
                    idleS = c.optInt("idle_s", Cadence.DEFAULT.idleS).coerceAtLeast(60),
                    uploadS = c.optInt("upload_s", Cadence.DEFAULT.uploadS).coerceAtLeast(10),
                    quietExitS = c.optInt("quiet_exit_s", Cadence.DEFAULT.quietExitS).coerceAtLeast(0),
                )
            } ?: Cadence.DEFAULT

            val rotationJson = json.optJSONObject("rotation")
            // Rotation is optional, but once present it needs both a token and an offset-bearing
            // expires_at; otherwise the whole body is refused.
            val rotation = rotationJson?.let { r ->
                val token = r.optString("token", "")
                val expMs = parseIsoMs(r.optString("expires_at", "").ifEmpty { null })
                if (token.isEmpty() || expMs == null) {
                    return ConfigParse.Refused("invalid_config", "rotation invalid")
                }
                Rotation(token, expMs)
            }

            // raw = exact body minus the rotation member.
            val rawWithoutRotation = JSONObject(json.toString()).apply { remove("rotation") }.toString()

            ConfigParse.Ok(
                SensorConfig(
                    enabled = enabled,
                    reason = reason,
                    version = version,
                    expiresAtMs = expiresAt,
                    mode = mode,
                    employeeUu = employeeUu,
                    window = window.value,
                    nextWindow = nextWindow.value,
                    cadence = cadence,
                    accuracyGateM = json.optDouble("accuracy_gate_m", FencePredicate.STREAM_ACCURACY_GATE_M),
                    revoteMaxAccuracyM = json.optDouble("revote_max_accuracy_m", FencePredicate.STREAM_REVOTE_MAX_ACCURACY_M),
                    rotation = rotation,
                    raw = rawWithoutRotation,
                ),
            )
        } catch (e: JSONException) {
            // Any JSONException raised during parsing becomes a refusal whose detail carries the
            // exception message.
            ConfigParse.Refused("invalid_config", "json: ${e.message}")
        }
    }

    /** Fail closed on an owner-mismatched OR expired config; null when it passes. */
    fun validate(config: SensorConfig, expectedEmployeeUu: String, nowMs: Long): ConfigParse.Refused? {
        // Owner is checked before expiry, so a config that is both foreign and expired reports
        // wrong_owner.
        if (config.employeeUu != expectedEmployeeUu) {
            return ConfigParse.Refused("wrong_owner", "employee_uu differs")
        }
        // isExpired is a strict comparison, so a config is still accepted at exactly expiresAtMs.
        if (config.isExpired(nowMs)) {
            return ConfigParse.Refused("config_expired", "expires_at passed")
        }
        return null
    }

    // --- window --------------------------------------------------------------

    private class Slot(val value: Window?)

    /**
     * Returns `Slot(null)` when the key is absent/null, `Slot(window)` when a
     * well-formed window is present, and **null** when the window is present but
     * structurally invalid (the whole config is then refused).
     */
    private fun parseWindow(json: JSONObject, key: String): Slot? {
        if (!json.has(key) || json.isNull(key)) return Slot(null) // absent → null
        /**
         * A non-object value, for example "window": "x", counts as invalid and refuses the config.
         */
        val w = json.optJSONObject(key) ?: return null // present-but-wrong-type → invalid
        val day = w.optString("day", "").ifEmpty { return null }
        if (!w.has("rule_id") || w.isNull("rule_id")) return null
        /**
         * Long.MIN_VALUE serves as the "no usable number" marker, so a literal rule_id of that
         * value is rejected too.
         */
        val ruleId = w.optLong("rule_id", Long.MIN_VALUE)
        if (ruleId == Long.MIN_VALUE) return null
        val startMs = longOrNull(w, "start_ms") ?: return null
        val endMs = longOrNull(w, "end_ms") ?: return null
        val closeMs = longOrNull(w, "close_ms") ?: return null
        // accept iff start <= end <= close
        if (!(startMs <= endMs && endMs <= closeMs)) return null
        val shift = w.optJSONObject("shift") ?: return null
        /**
         * Shift bounds are only required to be present and finite; they are not compared with each
         * other or with the window.
         */
        val shiftStart = longOrNull(shift, "start_ms") ?: return null
        val shiftEnd = longOrNull(shift, "end_ms") ?: return null
        /**
         * An empty zones array is accepted and yields a window with no zones.
         */
        val zonesArr = w.optJSONArray("zones") ?: return null
        val zones = ArrayList<Zone>(zonesArr.length())
        for (i in 0 until zonesArr.length()) {
            // A single bad zone rejects the whole window, and with it the config.
            val z = zonesArr.optJSONObject(i) ?: return null
            val lat = z.optDouble("lat", Double.NaN)
            val lng = z.optDouble("lng", Double.NaN)
            val radius = z.optDouble("radius_m", Double.NaN)
            if (!isRealZone(lat, lng, radius)) return null
            // Without an id, the rule id and the index are combined, so the second zone of rule 42
            // gets "42-1".
            val zid = z.optString("id", "$ruleId-$i")
            zones.add(Zone(zid, lat, lng, radius))
        }
        return Slot(Window(day, ruleId, startMs, endMs, closeMs, shiftStart, shiftEnd, zones))
    }

    /**
     * Real-zone test: `optDouble(key, NaN)` doubles as the null sentinel. A zone is
     * real iff no component is NaN/±Infinity AND `radius_m > 0` AND
     * **not (lat == 0 AND lng == 0)**.
     */
    fun isRealZone(lat: Double, lng: Double, radiusM: Double): Boolean {
        // A missing component arrives here as NaN and fails. A point at exactly latitude 0 and
        // longitude 0 fails even with a valid radius.
        if (radiusM.isNaN() || radiusM.isInfinite()) return false
        if (lat.isNaN() || lat.isInfinite()) return false
        if (lng.isNaN() || lng.isInfinite()) return false
        if (radiusM <= 0.0) return false
        if (lat == 0.0 && lng == 0.0) return false
        return true
    }

    /** Absent, null or non-finite values → null. */
    private fun longOrNull(o: JSONObject, key: String): Long? {
        if (!o.has(key) || o.isNull(key)) return null
        val d = o.optDouble(key, Double.NaN)
        if (d.isNaN() || d.isInfinite()) return null
        // Kotlin's toLong truncates toward zero (1.9 becomes 1) and clamps values outside the Long
        // range.
        return d.toLong()
    }

    // --- RFC 3339 / ISO-8601 ---------------------------------------------------

    private val ISO = Pattern.compile(
        "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})?$",
    )

    /**
     * Parse an RFC 3339 / ISO-8601 timestamp to epoch milliseconds.
     * Accepts a `Z` or numeric UTC offset; absent/oversized fraction is truncated
     * to ms. Returns null on malformed or offset-less input.
     */
    fun parseIsoMs(text: String?): Long? {
        if (text == null) return null
        val m = ISO.matcher(text.trim())
        if (!m.matches()) return null
        // Group 7 holds the fraction and group 8 the offset; a timestamp without an offset is
        // refused rather than read as local or UTC.
        val offset = m.group(8) ?: return null // offset REQUIRED
        // clear() zeroes the milliseconds and any other unset fields, and the month is shifted to
        // the calendar's zero-based form. The calendar is lenient by default, so out-of-range
        // fields roll over instead of failing.
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            clear()
            set(
                m.group(1).toInt(),
                m.group(2).toInt() - 1,
                m.group(3).toInt(),
                m.group(4).toInt(),
                m.group(5).toInt(),
                m.group(6).toInt(),
            )
        }
        var ms = cal.timeInMillis
        val frac = m.group(7)
        if (frac != null) {
            // first 3 digits → ms
            val padded = (frac + "000").substring(0, 3)
            ms += padded.toLong()
        }
        if (offset != "Z") {
            val sign = if (offset[0] == '-') -1 else 1
            val hm = offset.substring(1).replace(":", "")
            // "+05:30" (or "+0530") gives hm "0530", which is 5×3,600,000 + 30×60,000 = 19,800,000
            // ms.
            val tzMs = hm.substring(0, 2).toLong() * 60 * 60 * 1000 +
                hm.substring(2, 4).toLong() * 60 * 1000
            // A positive offset is subtracted, so 10:00+05:30 becomes 04:30 UTC.
            ms -= sign * tzMs
        }
        return ms
    }

    /** Format epoch ms as RFC 3339 UTC. */
    fun isoUtc(ms: Long): String {
        // The output always ends in Z and carries three fraction digits, so parseIsoMs reads it
        // back to the same millisecond.
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).also { it.timeInMillis = ms }
        return String.format(
            Locale.US,
            "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND),
            cal.get(Calendar.MILLISECOND),
        )
    }
}
