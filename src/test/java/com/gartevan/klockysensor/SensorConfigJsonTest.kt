/*
 * Tests SensorConfigJson: parsing a server body into ConfigParse.Ok or Refused, the owner and
 * expiry checks in parseAndValidate, and the ISO time parser. A body that parses cleanly is
 * changed one field at a time, so each refusal detail pins down one rule.
 */
package com.gartevan.klockysensor

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SensorConfigJsonTest {
  private fun zone(lat: Double, lng: Double, r: Double) =
    JSONObject().put("lat", lat).put("lng", lng).put("radius_m", r)

  /**
   * By default the window runs 100 to 200 and closes at 300, with one 50 m zone. The shift times
   * are fixed at 1 and 2, independent of start and end.
   */
  private fun window(start: Long = 100, end: Long = 200, close: Long = 300, zones: JSONArray =
    JSONArray().put(zone(47.0, 8.0, 50.0))) = JSONObject().put("day", "d").put("rule_id", 42)
    .put("start_ms", start).put("end_ms", end).put("close_ms", close)
    .put("shift", JSONObject().put("start_ms", 1).put("end_ms", 2)).put("zones", zones)

  private fun body() = JSONObject().put("enabled", true).put("version", "3").put("mode", "on")
    .put("expires_at", "2030-01-01T00:00:00Z").put("employee_uu", "e").put("window", window())

  /**
   * Returns the refusal detail, or null when the body parses.
   */
  private fun refusal(json: JSONObject) = (SensorConfigJson.parse(json) as? ConfigParse.Refused)?.detail

  @Test fun parseRefusesBrokenBodies() {
    assertEquals("version missing", refusal(body().put("version", "")))
    // A timestamp with no offset is unparseable.
    assertEquals("expires_at unparseable", refusal(body().put("expires_at", "2030-01-01T00:00:00")))
    assertEquals("employee_uu missing", refusal(body().apply { remove("employee_uu") }))
    assertEquals("mode is not on", refusal(body().put("mode", "off")))
    assertEquals("enabled without a window", refusal(body().apply { remove("window") }))
    // An end of 400 past the close at 300 is invalid, as are a window that is a plain string and a
    // 5 m zone at 0, 0.
    assertEquals("window invalid", refusal(body().put("window", window(end = 400))))
    assertEquals("window invalid", refusal(body().put("window", "x")))
    assertEquals("window invalid", refusal(body().put("window", window(zones = JSONArray().put(zone(0.0, 0.0, 5.0))))))
    // A null rule_id in next_window is refused under its own key.
    assertEquals("next_window invalid", refusal(body().put("next_window", window().put("rule_id", JSONObject.NULL))))
    // A rotation with a token but no expires_at is refused.
    assertEquals("rotation invalid", refusal(body().put("rotation", JSONObject().put("token", "t"))))
    // A disabled body needs neither mode on nor a window.
    assertNull(refusal(body().put("enabled", false).put("mode", "off").apply { remove("window") }))
  }

  @Test fun parseReadsWindowsCadenceAndRotation() {
    // A cadence of 5 and 30 s is read back as 10 and 60.
    val json = body().put("cadence", JSONObject().put("in_window_s", 5).put("idle_s", 30))
      .put("rotation", JSONObject().put("token", "n").put("expires_at", "2030-01-01T01:00:00+01:00"))
    val config = (SensorConfigJson.parse(json) as ConfigParse.Ok).config
    // Each zone's id is built from the rule id and the zone's index, giving "42-0".
    assertEquals(Zone("42-0", 47.0, 8.0, 50.0), config.window!!.zones.single())
    assertEquals(10, config.cadence.inWindowS)
    assertEquals(60, config.cadence.idleS)
    // An expiry of 01:00 at +01:00 is the same instant as 00:00Z.
    assertEquals(Rotation("n", SensorConfigJson.parseIsoMs("2030-01-01T00:00:00Z")!!), config.rotation)
    // The raw JSON kept for storage leaves out the rotation, so parsing the stored form yields no
    // rotation.
    assertTrue("rotation" !in JSONObject(config.raw).keys().asSequence().toList())
    assertNull(SensorConfigJson.parseStored(config.raw)!!.rotation)
  }

  @Test fun validateChecksOwnerBeforeExpiry() {
    val expires = SensorConfigJson.parseIsoMs("2030-01-01T00:00:00Z")!!
    fun reason(owner: String, now: Long) =
      (SensorConfigJson.parseAndValidate(body(), owner, now) as? ConfigParse.Refused)?.reason
    // The config is still valid exactly at its expiry and expires 1 ms later. The owner is checked
    // first, so a wrong owner is reported even when the config has also expired.
    assertNull(reason("e", expires))
    assertEquals("config_expired", reason("e", expires + 1))
    assertEquals("wrong_owner", reason("f", expires + 1))
  }

  @Test fun parseIsoMsNeedsAnOffset() {
    assertEquals(0L, SensorConfigJson.parseIsoMs("1970-01-01T00:00:00Z"))
    // A space in place of T is accepted, and the fraction .123456 is cut to 123 ms.
    assertEquals(123L, SensorConfigJson.parseIsoMs("1970-01-01 00:00:00.123456Z"))
    // An offset of +05:30 puts the epoch's wall time 19,800,000 ms before the epoch. The
    // colon-less -0100 gives 3,600,000.
    assertEquals(-19_800_000L, SensorConfigJson.parseIsoMs("1970-01-01T00:00:00+05:30"))
    assertEquals(3_600_000L, SensorConfigJson.parseIsoMs("1970-01-01T00:00:00-0100"))
    assertNull(SensorConfigJson.parseIsoMs("1970-01-01T00:00:00"))
    assertNull(SensorConfigJson.parseIsoMs("1970-01-01"))
    // Formatting with isoUtc and parsing back returns the same millisecond.
    assertEquals(1_234_567_890_123L, SensorConfigJson.parseIsoMs(SensorConfigJson.isoUtc(1_234_567_890_123L)))
  }
}
