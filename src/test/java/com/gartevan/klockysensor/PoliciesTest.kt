/*
 * Unit checks on the pure policy objects, each assertion varying one input. QueuePolicy orders,
 * filters, expires, evicts and sheds sighting rows. UploadPolicy maps an HTTP status and error
 * code to an Outcome and builds the upload body. IngestPolicy times and labels fixes,
 * FencePredicate grades a position against zones by accuracy, WindowSelector chooses windows, and
 * ServicePolicy decides bursts and tick close times.
 */
package com.gartevan.klockysensor

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that sensing and upload rest on. */
class PoliciesTest {
  /**
   * Rows have a fixed position, generation 1 by default, and the idempotency key "k" followed by
   * the id.
   */
  private fun row(id: Long, atMs: Long, generation: Int = 1, transition: String? = null, attempts: Int = 0) =
    SightingRow(id, generation, atMs, 1.0, 2.0, null, null, null, false, "k$id", attempts, transition)

  @Test fun queuePolicyOrdersFiltersAndSheds() {
    // The rows with generation 2 (ids 5 and 7) belong to another generation.
    val rows = listOf(row(1, 1000), row(2, 500), row(3, 900, transition = "enter"), row(4, 950),
      row(5, 999, generation = 2), row(6, 999), row(7, 999, transition = "exit", generation = 2))
    // Asking for generation 1 drops rows 5 and 7. The latest generation-1 transition is row 3 at
    // 900, so rows 3 (900), 4 (950), 6 (999) and 1 (1000) come first in time order, then the older
    // row 2 (500).
    assertEquals(listOf(3L, 4L, 6L, 1L, 2L), QueuePolicy.batch(rows, 1, 2000).map { it.id })
    // Among rows 1 to 3 the order would be 3, 1, 2, so a limit of 2 keeps ids 1 and 3.
    assertEquals(listOf(1L, 3L), QueuePolicy.batch(rows.take(3), 1, 2000, limit = 2).map { it.id }.sorted())
    val now = QueuePolicy.MAX_AGE_MS + 1000
    // Exactly MAX_AGE_MS old is still sent; older is left out and expired.
    assertEquals(listOf(1L), QueuePolicy.batch(listOf(row(1, 1000), row(2, 999)), 1, now).map { it.id })
    // The row one millisecond older than MAX_AGE_MS is the one reported as expired.
    assertEquals(listOf(2L), QueuePolicy.expiredIds(listOf(row(1, 1000), row(2, 999)), now))
    // With a cap of 1, only the newest row (id 1 at 900) stays. Both rows at 500 are evicted,
    // listed as ids 2 then 6.
    assertEquals(listOf(2L, 6L), QueuePolicy.evictIds(listOf(row(6, 500), row(1, 900), row(2, 500)), cap = 1))
    // Seven rows are under the default cap, so nothing is evicted.
    assertEquals(emptyList<Long>(), QueuePolicy.evictIds(rows))
    // afterKeep raises each row's attempt count. 18 becomes 19 and the row is kept, while 19
    // becomes 20 and that row (id 2) is shed.
    val (kept, shed) = QueuePolicy.afterKeep(listOf(row(1, 0, attempts = 18), row(2, 0, attempts = 19)))
    assertEquals(listOf(19), kept.map { it.attempts })
    assertEquals(listOf(2L), shed)
  }

  @Test fun uploadPolicyDecidesEachStatus() {
    assertEquals(Outcome.DeleteSent, UploadPolicy.decide(201, null))
    // A 401 yields CredentialExpired whatever code comes with it.
    assertEquals(Outcome.CredentialExpired, UploadPolicy.decide(401, "native_off"))
    assertEquals(Outcome.NativeOff, UploadPolicy.decide(403, "sensor_not_enabled"))
    // For 403, only sensor_not_enabled switches the sensor off. Any other 403 code, like a 404,
    // drops rows for the day.
    assertEquals(Outcome.DropOffForDay, UploadPolicy.decide(403, "other"))
    assertEquals(Outcome.DropOffForDay, UploadPolicy.decide(404, null))
    // A 429 backs off for the given seconds, 30 giving 30,000 ms. When 0 is given, it falls back
    // to 60,000 ms.
    assertEquals(Outcome.Backoff(30_000), UploadPolicy.decide(429, null, 30))
    assertEquals(Outcome.Backoff(60_000), UploadPolicy.decide(429, null, 0))
    // A 503 with store_not_ready backs off for 300,000 ms. Without a code, 503 keeps the rows, as
    // do status 0 and 408.
    assertEquals(Outcome.Backoff(300_000), UploadPolicy.decide(503, "store_not_ready"))
    assertEquals(Outcome.Keep, UploadPolicy.decide(503, null))
    assertEquals(Outcome.Keep, UploadPolicy.decide(0, null))
    assertEquals(Outcome.Keep, UploadPolicy.decide(408, null))
    assertEquals(Outcome.Drop, UploadPolicy.decide(422, null))
    // codeOf turns a numeric code into its string form. A null code or a body that is not JSON
    // gives null.
    assertEquals("7", UploadPolicy.codeOf("{\"code\":7}"))
    assertNull(UploadPolicy.codeOf("{\"code\":null}"))
    assertNull(UploadPolicy.codeOf("<html>"))
  }

  @Test fun uploadPolicySerializesNullsExplicitly() {
    val body = UploadPolicy.serialize("inst", listOf(row(1, 0, transition = "enter")))
    assertEquals("native", body.getString("source"))
    assertEquals("inst", body.getString("installation_id"))
    val s = body.getJSONArray("sightings").getJSONObject(0)
    assertEquals("1970-01-01T00:00:00.000Z", s.getString("at"))
    // isNull is also true for a missing key, so has proves the key is written with an explicit
    // null.
    assertTrue(s.isNull("inside") && s.has("inside") && s.isNull("battery") && s.isNull("accuracy_m"))
    assertEquals("enter", s.getString("transition"))
    assertEquals("k1", s.getString("idempotency_key"))
    // A row with no transition is serialized as JSONObject.NULL rather than being left out.
    assertEquals(JSONObject.NULL, UploadPolicy.serialize("i", listOf(row(1, 0))).getJSONArray("sightings")
      .getJSONObject(0).get("transition"))
  }

  @Test fun ingestPolicyTimesAndLabelsFixes() {
    // A fix time 20 s after the second argument is kept. One 40 s after it, or a zero time, is
    // replaced by the second argument.
    assertEquals(120_000L, IngestPolicy.captureAt(120_000, 100_000))
    assertEquals(100_000L, IngestPolicy.captureAt(140_000, 100_000))
    assertEquals(100_000L, IngestPolicy.captureAt(0, 100_000))
    // At a reference of 1,000,000, a time of 400,000 is not stale and 399,999 is. A zero time
    // never counts as stale.
    assertFalse(IngestPolicy.isStale(400_000, 1_000_000))
    assertTrue(IngestPolicy.isStale(399_999, 1_000_000))
    assertFalse(IngestPolicy.isStale(0, 1_000_000))
    assertEquals("enter", IngestPolicy.transitionOf(1))
    assertEquals("exit", IngestPolicy.transitionOf(2))
    // Only transition codes 1 and 2 get labels, enter and exit.
    assertNull(IngestPolicy.transitionOf(4))
  }

  @Test fun fencePredicateGradesByAccuracy() {
    val zone = listOf(Zone("z", 47.0, 8.0, 50.0))
    // At 111,195 m per degree of latitude, this point is 100 m north of the 50 m zone's centre.
    val north100m = 47.0 + 100.0 / 111_195.0
    fun at(lat: Double, acc: Double, mocked: Boolean? = false) = FencePredicate.classify(lat, 8.0, acc, mocked, zone)
    // At the centre, an accuracy of 100 still reads INSIDE.
    assertEquals(FenceVerdict.INSIDE, at(47.0, 100.0))
    // 100 m away, an accuracy of 30 cannot reach the 50 m zone, so the verdict is OUTSIDE. An
    // accuracy of 60 could reach it, so the verdict is AMBIGUOUS.
    assertEquals(FenceVerdict.OUTSIDE, at(north100m, 30.0))
    assertEquals(FenceVerdict.AMBIGUOUS, at(north100m, 60.0))
    // At the centre, an accuracy of 150 gives only AMBIGUOUS. About 1.2 km further north, the same
    // accuracy gives no opinion at all.
    assertEquals(FenceVerdict.AMBIGUOUS, at(47.0, 150.0))
    assertEquals(FenceVerdict.NO_OPINION, at(north100m + 0.01, 150.0))
    // A mocked fix has no opinion. A null mocked flag is graded like a real fix.
    assertEquals(FenceVerdict.NO_OPINION, at(47.0, 10.0, mocked = true))
    assertEquals(FenceVerdict.INSIDE, at(47.0, 10.0, mocked = null))
    // A NaN accuracy, an accuracy of 2001 or an empty zone list each give no opinion.
    assertEquals(FenceVerdict.NO_OPINION, at(47.0, Double.NaN))
    assertEquals(FenceVerdict.NO_OPINION, at(47.0, 2001.0))
    assertEquals(FenceVerdict.NO_OPINION, FencePredicate.classify(47.0, 8.0, 5.0, false, emptyList()))
    // The flags are read back by ordinal, so the check does not depend on the enum's declaration
    // order.
    assertEquals(listOf(true, false, null, null), FenceVerdict.values().map { FencePredicate.insideFlag(it) }
      .let { listOf(it[FenceVerdict.INSIDE.ordinal], it[FenceVerdict.OUTSIDE.ordinal],
        it[FenceVerdict.AMBIGUOUS.ordinal], it[FenceVerdict.NO_OPINION.ordinal]) })
  }

  private fun window(start: Long, close: Long) = Window("d", 1, start, close, close, 0, 0, emptyList())

  /**
   * Expiry is Long.MAX_VALUE, so this config never expires during a check.
   */
  private fun config(today: Window?, next: Window?, enabled: Boolean = true) = SensorConfig(enabled, null, "1",
    Long.MAX_VALUE, "on", "e", today, next, Cadence.DEFAULT, 100.0, 2000.0, null, "{}")

  @Test fun windowSelectorPicksTodayThenTheNextWindow() {
    val today = window(100, 200)
    val next = window(1000, 2000)
    val c = config(today, next)
    // Before today's window opens, select already returns it, but inWindow does not. inWindow
    // includes the close at 200.
    assertEquals(today, WindowSelector.select(c, 50))
    assertNull(WindowSelector.inWindow(c, 50))
    assertEquals(today, WindowSelector.inWindow(c, 200))
    // Between the two windows, at 500, select returns nothing. By 1500 inWindow finds the next
    // window.
    assertNull(WindowSelector.select(c, 500))
    assertEquals(next, WindowSelector.inWindow(c, 1500))
    // upcoming returns only a window whose start lies after now. At 100 today's window has begun,
    // so the next one is returned, and at 1000 neither qualifies.
    assertEquals(today, WindowSelector.upcoming(c, 50))
    assertEquals(next, WindowSelector.upcoming(c, 100))
    assertNull(WindowSelector.upcoming(c, 1000))
    assertNull(WindowSelector.select(config(today, next, enabled = false), 150))
  }

  @Test fun servicePolicyBurstsAndKeepsRunning() {
    // A geofence trigger at 1,000,000 extends the burst by 120 s, to 1,120,000. A later existing
    // end of 2,000,000 is kept instead.
    assertEquals(1_120_000L, ServicePolicy.burstUntil("geofence", 1_000_000, 0))
    assertEquals(2_000_000L, ServicePolicy.burstUntil("geofence", 1_000_000, 2_000_000))
    // The arm trigger leaves the existing end, 5, unchanged.
    assertEquals(5L, ServicePolicy.burstUntil("arm", 1_000_000, 5))
    assertTrue(ServicePolicy.burstWanted(10, 9))
    assertFalse(ServicePolicy.burstWanted(10, 10))

    // The stored config JSON is disabled, yet tickCloseMs still answers from the parsed config
    // passed beside it.
    val configJson = JSONObject().put("enabled", false).put("version", "1").put("mode", "off")
      .put("expires_at", "2100-01-01T00:00:00Z").put("employee_uu", "e").toString()
    val s = SecureState(3, 0, Owner("e", "i", "armed"), configJson, 3, Credential("t", Long.MAX_VALUE, true))
    val c = config(window(100, 200), null)
    // While everything matches, the tick runs until the window's close of 200.
    assertEquals(200L, ServicePolicy.tickCloseMs(s, c, 3, 150))
    // A generation argument of 2 instead of 3 stops the tick, as do an owner still "installed", a
    // credential that expired at 1, or a time past the close.
    assertNull(ServicePolicy.tickCloseMs(s, c, 2, 150))
    assertNull(ServicePolicy.tickCloseMs(s.copy(owner = Owner("e", "i", "installed")), c, 3, 150))
    assertNull(ServicePolicy.tickCloseMs(s.copy(credential = Credential("t", 1, true)), c, 3, 150))
    assertNull(ServicePolicy.tickCloseMs(s, c, 3, 250))
  }
}
