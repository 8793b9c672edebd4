/*
 * Checks how Health.from turns stored secure state, facts and a clock reading into a health
 * snapshot. The assertions cover which window start it reports, when it passes the config's reason
 * through, when the state counts as configured, and how toMap types numbers.
 */
package com.gartevan.klockysensor

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthTest {
  /**
   * End and close share one value, so each window here ends at its close.
   */
  private fun window(start: Long, close: Long) = JSONObject().put("day", "d").put("rule_id", 1)
    .put("start_ms", start).put("end_ms", close).put("close_ms", close)
    .put("shift", JSONObject().put("start_ms", start).put("end_ms", close))
    .put("zones", org.json.JSONArray())

  /**
   * Today's window runs 100..200 and the next one 1000..2000. A null reason is handed to
   * org.json's put, which removes the key rather than storing null.
   */
  private fun config(enabled: Boolean, reason: String? = null) = JSONObject()
    .put("enabled", enabled).put("version", "7").put("expires_at", "2030-01-01T00:00:00Z")
    .put("employee_uu", "e").put("mode", if (enabled) "on" else "off").put("reason", reason)
    .put("window", window(100, 200)).put("next_window", window(1000, 2000)).toString()

  private val owner = Owner("e", "i", "armed")
  private val cred = Credential("t", 5, true)

  @Test fun fromPicksTheWindowAndTheConfigReason() {
    val secure = SecureState(owner = owner, configJson = config(true), credential = cred)
    // At 150 the clock is inside today's window, so its start of 100 is reported.
    val during = Health.from(secure, Facts(), 3, true, false, nowMs = 150)
    assertTrue(during.configured)
    assertEquals(100L, during.windowStartMs)
    assertNull(during.configReason)
    // At 300 today's window is past and the next start, 1000, is picked. At 3000 both windows are
    // past and no start is reported.
    assertEquals(1000L, Health.from(secure, Facts(), 0, true, false, nowMs = 300).windowStartMs)
    assertNull(Health.from(secure, Facts(), 0, true, false, nowMs = 3000).windowStartMs)

    // A disabled config reports its reason and no window, even at 150, which lies inside today's
    // window.
    val off = Health.from(secure.copy(configJson = config(false, "flag_off")), Facts(), 0, true, false, 150)
    assertEquals("flag_off", off.configReason)
    assertNull(off.windowStartMs)
    assertFalse(Health.from(secure.copy(credential = null), Facts(), 0, true, false).configured)
    // toMap hands times out as Double, 150 becoming 150.0.
    assertEquals(150.0, during.copy(lastFixMs = 150).toMap()["lastFixMs"])
  }
}
