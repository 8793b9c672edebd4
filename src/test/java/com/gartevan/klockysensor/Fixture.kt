package com.gartevan.klockysensor

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import attendance.AttendanceServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each Robolectric test starts from a fresh app as a device would after install: no singleton
 * left from an earlier test, a debuggable build (so the server stand-in's http URL is accepted),
 * and location and notification permissions granted.
 */
object Fixture {
  const val EMPLOYEE = "emp-7"
  const val TOKEN = "token-1"
  const val DAY = 86_400_000L
  val identity = mapOf("employeeUu" to EMPLOYEE, "installationId" to "inst-1")
  val office = AttendanceServer.Zone("office", 47.3769, 8.5417, 150.0)

  fun app(): Application {
    listOf(SensorStore::class.java to "INSTANCE", SightingQueue::class.java to "instance").forEach { (cls, name) ->
      val field = cls.getDeclaredField(name).apply { isAccessible = true }
      (field.get(null) as? SightingQueue)?.close()
      field.set(null, null)
    }
    SensorService::class.java.getDeclaredField("running").apply { isAccessible = true }.set(null, false)
    val app = RuntimeEnvironment.getApplication()
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    shadowOf(app).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.POST_NOTIFICATIONS,
    )
    return app
  }

  /** A server whose window is open now: started 10 minutes ago, ends in an hour. */
  fun server(now: Long = System.currentTimeMillis()) = AttendanceServer(TOKEN, EMPLOYEE).apply {
    window = AttendanceServer.Window("2026-12-24", 42, now - 600_000, now + 3_600_000,
      now + 4_200_000, listOf(office))
  }

  /** The sensor-config `data` for the server's settings, as JS hands it over: numbers as Double. */
  fun config(server: AttendanceServer): Map<String, Any?> = mapOf(
    "enabled" to server.enabled, "version" to server.version, "mode" to "on",
    "expires_at" to SensorConfigJson.isoUtc(server.expiresAtMs), "employee_uu" to server.employeeUu,
  ) + listOfNotNull(server.window?.let { "window" to window(it) },
    server.nextWindow?.let { "next_window" to window(it) })

  private fun window(w: AttendanceServer.Window) = mapOf(
    "day" to w.day, "rule_id" to w.ruleId.toDouble(), "start_ms" to w.startMs.toDouble(),
    "end_ms" to w.endMs.toDouble(), "close_ms" to w.closeMs.toDouble(),
    "shift" to mapOf("start_ms" to w.startMs.toDouble(), "end_ms" to w.endMs.toDouble()),
    "zones" to w.zones.map { mapOf("id" to it.id, "lat" to it.lat, "lng" to it.lng, "radius_m" to it.radiusM) },
  )

  /** The install arguments JS passes for the server's config and token at [generation]. */
  fun installArgs(server: AttendanceServer, generation: Int, armed: Boolean = true) = mapOf(
    "identity" to identity, "config" to config(server),
    "credential" to mapOf("token" to server.token, "expiresAtMs" to (System.currentTimeMillis() + DAY).toDouble()),
    "expectedGeneration" to generation.toDouble(), "armed" to armed, "baseUrl" to server.url,
  )
}
