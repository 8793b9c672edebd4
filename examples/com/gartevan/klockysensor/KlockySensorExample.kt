/*
 * Runs KlockySensorModule end to end under Robolectric against an in-process AttendanceServer.
 * Setup grants location and notification permissions and registers two settings activities, so the
 * keep-running calls have targets to open. The test first sends installs that should be refused,
 * then one valid install followed by arm, health and reconcile. After that it plays Android's
 * part: it delivers location fixes, starts the service the module requested, runs pending
 * WorkManager work and makes the server answer 429. It ends with the keep-running screens,
 * invalidate and clear, and an install made without background location.
 */
package com.gartevan.klockysensor

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.location.Location
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkManager
import attendance.AttendanceServer
import com.google.android.gms.location.LocationDevice
import expo.modules.kotlin.modules.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The JS host's part: builds the module with a React context, calls its functions by name with
 * the arguments JS passes (numbers as Double, objects as maps) and prints what each returns.
 * The app runs as a debuggable build, so the server stand-in's http URL is accepted as baseUrl.
 */
@RunWith(RobolectricTestRunner::class)
class KlockySensorExample {
  private val app: Application = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    shadowOf(app).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.POST_NOTIFICATIONS,
    )
    // A vendor with an autostart screen, and the system battery list.
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(ComponentName("com.miui.securitycenter",
      "com.miui.permcenter.autostart.AutoStartManagementActivity"))
    val battery = ComponentName("com.android.settings", "com.android.settings.BatteryList")
    pm.addActivityIfNotPresent(battery)
    // Only with CATEGORY_DEFAULT can an implicit startActivity for this action resolve to the
    // battery list.
    pm.addIntentFilterForActivity(battery, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      .apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // With checkActivities(true), a startActivity that resolves to no activity throws instead of
    // passing silently.
    shadowOf(app).checkActivities(true)

    // use closes the server when the block ends, including when a call fails.
    AttendanceServer("token-1", "emp-7").use { server ->
      val now = System.currentTimeMillis()
      // The window opened 10 minutes ago, ends in 60 minutes and closes in 70; its one zone has a
      // 150 m radius.
      server.window = AttendanceServer.Window("2026-12-24", 42, now - 600_000, now + 3_600_000,
        now + 4_200_000, listOf(AttendanceServer.Zone("office", 47.3769, 8.5417, 150.0)))
      // The lambda receives each event the module emits and prints its name and body.
      val host = ModuleHost(KlockySensorModule(), app) { name, body -> println("event $name: $body") }
      // Each call prints its result and also returns it, so the callers below can cast it.
      fun call(name: String, vararg args: Any?) = host.call(name, *args).also { println("$name -> $it") }

      call("isSupported")
      // Every install has to present this value as expectedGeneration.
      val generation = call("readGeneration") as Int
      val identity = mapOf("employeeUu" to "emp-7", "installationId" to "inst-1")
      val config = configFrom(server, now)
      val credential = mapOf("token" to "token-1", "expiresAtMs" to (now + 86_400_000).toDouble())
      // Each install starts from the valid arguments and lets the given pairs override keys,
      // because adding one map to another replaces matching keys.
      fun install(vararg changes: Pair<String, Any?>) = call("install", mapOf(
        "identity" to identity, "config" to config, "credential" to credential,
        "expectedGeneration" to generation.toDouble(), "armed" to false, "baseUrl" to server.url,
      ) + changes)

      println("-- refusals")
      // Refused case: a generation 5 ahead of the one read.
      install("expectedGeneration" to (generation + 5).toDouble())
      // Refused case: subtracting "version" drops that key from the config.
      install("config" to config - "version")
      // Refused case: an employee_uu that differs from the identity's employeeUu.
      install("config" to config + ("employee_uu" to "emp-8"))
      // Refused case: an empty token that expires in one second.
      install("credential" to mapOf("token" to "", "expiresAtMs" to (now + 1000).toDouble()))

      println("-- install, arm, health, reconcile")
      // With no overrides every argument is the valid one; armed is false, so arming is left to
      // the separate call.
      install()
      call("hasCredential", identity)
      // The generation goes in as a Double, the way JS passes numbers.
      call("arm", generation.toDouble())
      call("getHealth")
      call("reconcile")
      println("server served ${server.configRequests.get()} config(s)")

      println("-- Android drives the rest: fixes, a fence transition, the service and uploads")
      val device = LocationDevice.of(app)
      // This fix lies exactly on the zone's centre.
      device.deliver(fix(47.3769, 8.5417))
      // Runs whatever the delivery posted to the main looper before the next step.
      idle()
      startRequestedService()
      // This fix is about 13 m from the centre, still inside the 150 m radius.
      device.deliver(fix(47.3770, 8.5418))
      idle()
      println("queued ${SightingQueue.get(app).count()}, work ${WorkManager.getInstance(app).pendingNames()}")
      println("work ran ${WorkManager.getInstance(app).runPending()}")
      println("queued ${SightingQueue.get(app).count()}, server holds ${server.sightings.values}")
      // From here on the server refuses sightings with a 429 and a Retry-After of 120 s; the print
      // after the next upload run shows whether the sighting stays queued.
      server.sightingsStatus = 429
      server.retryAfterS = 120
      // This fix is roughly 5 km from the zone.
      device.deliver(fix(47.4, 8.6))
      idle()
      WorkManager.getInstance(app).runPending()
      println("after a 429: queued ${SightingQueue.get(app).count()}, server holds ${server.sightings.size}")
      call("getHealth")

      println("-- keep running")
      // "autostart" and "battery" should start the two activities registered at the top;
      // nextStartedActivity shows which intent was actually sent.
      call("openKeepRunning", "autostart")
      println("started ${shadowOf(app).nextStartedActivity?.component}")
      call("openKeepRunning", "battery")
      println("started ${shadowOf(app).nextStartedActivity?.action}")

      println("-- invalidate and clear")
      call("invalidate")
      call("clear")
      call("getHealth")

      println("-- without background location")
      // The install below asks for armed true without background location, and only the dark flag
      // of the health map is printed.
      shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
      // The generation is read again because the install, invalidate and clear above may have
      // changed it.
      val g = call("readGeneration") as Int
      call("install", mapOf(
        "identity" to identity, "config" to config, "credential" to credential,
        "expectedGeneration" to g.toDouble(), "armed" to true, "baseUrl" to server.url,
      ))
      println("dark = ${(call("getHealth") as Map<*, *>)["dark"]}")
    }
  }

  /**
   * Each fix comes from the "fused" provider with 20 m accuracy and is stamped with the current
   * time.
   */
  private fun fix(lat: Double, lng: Double) = Location("fused").apply {
    latitude = lat
    longitude = lng
    accuracy = 20f
    time = System.currentTimeMillis()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Android starts the foreground service that the app asked for. */
  private fun startRequestedService() {
    // Returns when no service start was requested. nextStartedService removes the intent it
    // returns, so a later call sees the next request.
    val intent = shadowOf(app).nextStartedService ?: return
    println("Android starts ${intent.component?.shortClassName} trigger=${intent.getStringExtra("trigger")}")
    // Builds the service with the intent that was requested; startCommand(0, 1) passes flags 0 and
    // startId 1.
    Robolectric.buildService(SensorService::class.java, intent).create().startCommand(0, 1)
    idle()
  }

  /** The sensor-config `data` the server gives, as JS holds it: numbers are Double. */
  private fun configFrom(server: AttendanceServer, now: Long): Map<String, Any?> {
    // server.window has to be set before this runs, or the non-null assertion throws.
    val w = server.window!!
    // Millisecond values become Double because JS holds every number as a Double; expires_at is
    // one day after now, in ISO UTC form.
    return mapOf(
      "enabled" to true, "version" to server.version, "mode" to "on",
      "expires_at" to SensorConfigJson.isoUtc(now + 86_400_000), "employee_uu" to server.employeeUu,
      "window" to mapOf(
        "day" to w.day, "rule_id" to w.ruleId.toDouble(), "start_ms" to w.startMs.toDouble(),
        "end_ms" to w.endMs.toDouble(), "close_ms" to w.closeMs.toDouble(),
        "shift" to mapOf("start_ms" to w.startMs.toDouble(), "end_ms" to w.endMs.toDouble()),
        "zones" to w.zones.map {
          // lat and lng are already Double; radius_m takes the zone's radiusM.
          mapOf("id" to it.id, "lat" to it.lat, "lng" to it.lng, "radius_m" to it.radiusM)
        },
      ),
    )
  }
}
