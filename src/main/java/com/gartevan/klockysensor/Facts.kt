/*
 * Holds the engine's persisted state as an immutable record and converts it to and from JSON text.
 * toJson writes every field, and fromJson reads each one back, restoring a missing or null key to
 * the constructor default so that null and zero stay distinct across a round trip. Updates produce
 * new instances through copy. withFix uses this to move the fix timestamps forward and never back.
 */
package com.gartevan.klockysensor

import org.json.JSONException
import org.json.JSONObject

/** Persisted engine state facts. */
data class Facts(
    /** A DarkReason, or null when the engine is not dark. */
    val dark: String? = null,
    /** Whether registration is currently believed to hold. */
    val registered: Boolean = false,
    val lastFixMs: Long? = null,
    val lastInsideMs: Long? = null,
    val lastUploadMs: Long? = null,
    val lastConfigFetchMs: Long? = null,
    val backoffUntilMs: Long = 0,
    val offUntilMs: Long = 0,
    val registerFailures: Int = 0,
    /** -1 means no generation is currently believed registered. */
    val registeredGeneration: Int = -1,
    /** Time the engine was armed, if known. */
    val armedSinceMs: Long? = null,
    /** Time of the last handled boot, if any. */
    val lastBootHandledMs: Long? = null,
) {
    /**
     * Nullable fields are written as JSONObject.NULL rather than left out, so every key is
     * present. fromJson treats an explicit null and a missing key the same way.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("dark", dark ?: JSONObject.NULL)
        put("registered", registered)
        put("lastFixMs", lastFixMs ?: JSONObject.NULL)
        put("lastInsideMs", lastInsideMs ?: JSONObject.NULL)
        put("lastUploadMs", lastUploadMs ?: JSONObject.NULL)
        put("lastConfigFetchMs", lastConfigFetchMs ?: JSONObject.NULL)
        put("backoffUntilMs", backoffUntilMs)
        put("offUntilMs", offUntilMs)
        put("registerFailures", registerFailures)
        put("registeredGeneration", registeredGeneration)
        put("armedSinceMs", armedSinceMs ?: JSONObject.NULL)
        put("lastBootHandledMs", lastBootHandledMs ?: JSONObject.NULL)
    }

    /** Records a fix, advancing the last-fix and, when inside, last-inside times. */
    fun withFix(atMs: Long, inside: Boolean): Facts = copy(
        lastFixMs = maxOf(lastFixMs ?: 0L, atMs),
        lastInsideMs = if (inside) maxOf(lastInsideMs ?: 0L, atMs)
        else lastInsideMs,
    )

    companion object {
        // Either a null or empty string, or a JSONException anywhere in parsing, yields a default
        // Facts. The whole record is then discarded rather than salvaged field by field.
        fun fromJson(text: String?): Facts {
            if (text.isNullOrEmpty()) return Facts()
            return try {
                val json = JSONObject(text)
                // The has/isNull check keeps absence apart from zero, because optLong alone would
                // turn a missing or null key into 0.
                fun optionalLong(name: String): Long? =
                    if (!json.has(name) || json.isNull(name)) null
                    else json.optLong(name)

                // The opt defaults for non-nullable fields match the constructor's defaults. For
                // example, a missing registeredGeneration reads back as -1 rather than 0, so it
                // still means that no generation is registered.
                Facts(
                    dark = if (!json.has("dark") || json.isNull("dark")) null
                    else json.optString("dark"),
                    registered = json.optBoolean("registered", false),
                    lastFixMs = optionalLong("lastFixMs"),
                    lastInsideMs = optionalLong("lastInsideMs"),
                    lastUploadMs = optionalLong("lastUploadMs"),
                    lastConfigFetchMs = optionalLong("lastConfigFetchMs"),
                    backoffUntilMs = json.optLong("backoffUntilMs", 0),
                    offUntilMs = json.optLong("offUntilMs", 0),
                    registerFailures = json.optInt("registerFailures", 0),
                    registeredGeneration =
                        json.optInt("registeredGeneration", -1),
                    armedSinceMs = optionalLong("armedSinceMs"),
                    lastBootHandledMs = optionalLong("lastBootHandledMs"),
                )
            } catch (_: JSONException) {
                // Unparseable text falls back to defaults.
                Facts()
            }
        }
    }
}
