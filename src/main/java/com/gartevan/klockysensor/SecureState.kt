/*
 * Holds the persisted state and converts it to and from JSON text, with toJson and fromJson
 * sharing the same keys and nesting owner and credential as inner objects. fromJson falls back to
 * each field's default for a missing key and to the whole default state when the text can't be
 * parsed.
 */
package com.gartevan.klockysensor

import org.json.JSONException
import org.json.JSONObject

data class SecureState(
  /** Current generation; defaults to 0. */
  val generation: Int = 0,
  /** Credential revision counter; defaults to 0. */
  val credentialRev: Int = 0,
  val owner: Owner? = null,
  /** Raw config JSON, kept verbatim. */
  val configJson: String? = null,
  /** Current config generation, or -1 while none has been applied. */
  val configGeneration: Int = -1,
  val credential: Credential? = null,
  val baseUrl: String? = null
) {
  /** The state as a JSON object; null fields are left out. */
  fun toJson(): JSONObject = JSONObject().apply {
    put("generation", generation)
    put("credentialRev", credentialRev)
    // Owner's three fields go into a nested object that fromJson reads back with optString,
    // defaulting phase to installed.
    owner?.let {
      put("owner", JSONObject().put("employeeUu", it.employeeUu)
        .put("installationId", it.installationId).put("phase", it.phase))
    }
    configJson?.let { put("configJson", it) }
    // Written even when it is -1, unlike the nullable fields.
    put("configGeneration", configGeneration)
    // The token is written as plain text inside the nested credential object.
    credential?.let {
      put("credential", JSONObject().put("token", it.token)
        .put("expiresAtMs", it.expiresAtMs).put("usable", it.usable))
    }
    baseUrl?.let { put("baseUrl", it) }
  }

  companion object {
    /** Null, empty, or malformed text yields the default state. */
    fun fromJson(text: String?): SecureState {
      // Empty text would otherwise throw in the JSONObject constructor, so it is handled before
      // the try.
      if (text.isNullOrEmpty()) return SecureState()
      return try {
        val o = JSONObject(text)
        val ownerJson = o.optJSONObject("owner")
        val credentialJson = o.optJSONObject("credential")
        // Each opt call supplies the same default the constructor uses, so a missing key and an
        // absent field match.
        SecureState(
          generation = o.optInt("generation", 0),
          credentialRev = o.optInt("credentialRev", 0),
          owner = ownerJson?.let { Owner(it.optString("employeeUu", ""),
            it.optString("installationId", ""), it.optString("phase", "installed")) },
          configJson = if (o.has("configJson") && !o.isNull("configJson")) o.optString("configJson") else null,
          configGeneration = o.optInt("configGeneration", -1),
          credential = credentialJson?.let { Credential(it.optString("token", ""),
            it.optLong("expiresAtMs", 0L), it.optBoolean("usable", false)) },
          baseUrl = if (o.has("baseUrl") && !o.isNull("baseUrl")) o.optString("baseUrl") else null
        )
      } catch (e: JSONException) {
        // Any parse failure drops every field, including ones that parsed, and returns the
        // defaults.
        SecureState()
      }
    }
  }
}
