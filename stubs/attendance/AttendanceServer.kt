// Stand-in for the attendance server: a small JDK HTTP server on 127.0.0.1 and a free port. GET
// sensor-config answers {"data": config} built from its settings for a known bearer token, and 401
// for any other; POST sightings stores each row by idempotency_key and answers with the status
// that is set (2xx unless changed, so that the other outcomes can be shown).
package attendance

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

class AttendanceServer(@Volatile var token: String, @Volatile var employeeUu: String) : AutoCloseable {
  data class Zone(val id: String, val lat: Double, val lng: Double, val radiusM: Double)

  data class Window(
    val day: String,
    val ruleId: Long,
    val startMs: Long,
    val endMs: Long,
    val closeMs: Long,
    val zones: List<Zone>,
  )

  @Volatile var enabled = true
  @Volatile var reason: String? = null
  @Volatile var version = "1"
  @Volatile var expiresAtMs = System.currentTimeMillis() + 86_400_000L
  @Volatile var window: Window? = null
  @Volatile var nextWindow: Window? = null
  /** A new token handed out with each config while set; the server accepts it beside [token]. */
  @Volatile var rotation: Pair<String, Long>? = null
  /** What sightings answers a known token with: status, `code` and Retry-After seconds. */
  @Volatile var sightingsStatus = 201
  @Volatile var sightingsCode: String? = null
  @Volatile var retryAfterS: Int? = null

  /** The rows received, by idempotency_key. */
  val sightings: MutableMap<String, JSONObject> = Collections.synchronizedMap(LinkedHashMap())
  val configRequests = AtomicInteger()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/kapi/v1/attendance/mobile/sensor-config/") { ex -> respond(ex) { config() } }
    createContext("/kapi/v1/attendance/mobile/sightings/") { ex -> respond(ex) { receive(ex) } }
    start()
  }

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)

  private fun known(ex: HttpExchange): Boolean {
    val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    return bearer != null && (bearer == token || bearer == rotation?.first)
  }

  private fun respond(ex: HttpExchange, answer: () -> Pair<Int, JSONObject>) {
    val (status, body) =
      if (known(ex)) answer() else 401 to JSONObject().put("code", "credential_expired")
    retryAfterS?.takeIf { status == 429 || status == 503 }
      ?.let { ex.responseHeaders.add("Retry-After", it.toString()) }
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  private fun config(): Pair<Int, JSONObject> {
    configRequests.incrementAndGet()
    val data = JSONObject()
      .put("enabled", enabled)
      .put("reason", reason ?: JSONObject.NULL)
      .put("version", version)
      .put("expires_at", Instant.ofEpochMilli(expiresAtMs).toString())
      .put("employee_uu", employeeUu)
      .put("mode", if (enabled) "on" else "off")
    window?.let { data.put("window", json(it)) }
    nextWindow?.let { data.put("next_window", json(it)) }
    rotation?.let { (newToken, expiresAt) ->
      data.put("rotation", JSONObject().put("token", newToken)
        .put("expires_at", Instant.ofEpochMilli(expiresAt).toString()))
    }
    return 200 to JSONObject().put("data", data)
  }

  private fun json(w: Window): JSONObject {
    val zones = JSONArray()
    w.zones.forEach {
      zones.put(JSONObject().put("id", it.id).put("lat", it.lat).put("lng", it.lng).put("radius_m", it.radiusM))
    }
    return JSONObject().put("day", w.day).put("rule_id", w.ruleId)
      .put("start_ms", w.startMs).put("end_ms", w.endMs).put("close_ms", w.closeMs)
      .put("shift", JSONObject().put("start_ms", w.startMs).put("end_ms", w.endMs))
      .put("zones", zones)
  }

  private fun receive(ex: HttpExchange): Pair<Int, JSONObject> {
    val status = sightingsStatus
    val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
    val rows = body.getJSONArray("sightings")
    if (status in 200..299) {
      for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        sightings[row.getString("idempotency_key")] = row
      }
    }
    val answer = JSONObject().put("received", if (status in 200..299) rows.length() else 0)
    sightingsCode?.let { answer.put("code", it) }
    return status to answer
  }
}
