/*
 * Drives KlockySensorModule through ModuleHost.call the way JS calls it, then checks return
 * values, the health map, the location stream count and the events sent to JS. Every test gets a
 * fresh app, a local AttendanceServer and a new host as fields, and the server is closed
 * afterwards. Most tests begin with install at generation 0, which a fresh store expects.
 * invalidate and clear both bump the generation and undo what install set up.
 */
package com.gartevan.klockysensor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import attendance.AttendanceServer
import com.google.android.gms.location.LocationDevice
import expo.modules.kotlin.modules.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each call as the JS host makes it, through the Expo stand-in. */
@RunWith(RobolectricTestRunner::class)
class KlockySensorModuleTest {
  /**
   * Fixture.app resets the singletons. The field is declared before host, which is built from it.
   */
  private val app = Fixture.app()
  private val server = Fixture.server()
  private val events = ArrayList<Pair<String, Map<String, Any?>>>()
  /**
   * Each event the module emits is recorded as a name and body pair, so a test can compare the
   * whole sequence.
   */
  private val host = ModuleHost(KlockySensorModule(), app) { name, body -> events += name to body }

  @After fun stop() = server.close()

  @Suppress("UNCHECKED_CAST")
  private fun call(name: String, vararg args: Any?) = host.call(name, *args) as Map<String, Any?>

  private fun install(armed: Boolean = true) = call("install", Fixture.installArgs(server, 0, armed))

  @Test fun isSupportedNeedsAReactContext() {
    assertEquals(true, host.call("isSupported"))
    // The same module with no context reports false.
    assertEquals(false, ModuleHost(KlockySensorModule(), null).call("isSupported"))
  }

  @Test fun readGenerationFollowsInvalidate() {
    assertEquals(0, host.call("readGeneration"))
    host.call("invalidate")
    // One invalidate moves the generation from 0 to 1.
    assertEquals(1, host.call("readGeneration"))
  }

  @Test fun installCommitsAndArms() {
    // A successful install answers with the generation it committed. Because armed defaults to
    // true, it also opens exactly one location stream.
    assertEquals(mapOf("ok" to true, "generation" to 0), install())
    val health = call("getHealth")
    assertEquals("armed", health["phase"])
    assertEquals(true, health["registered"])
    assertEquals(1, LocationDevice.of(app).streamCount)
  }

  @Test fun installRefusals() {
    val args = Fixture.installArgs(server, 0)
    val config = Fixture.config(server)
    // Adding the pairs to the map replaces those keys, so each refusal differs from a valid
    // install in one argument only.
    fun refusal(vararg changes: Pair<String, Any?>) = call("install", args + changes)["reason"]
    // The expected generation of 3 does not match the stored 0.
    assertEquals("generation", refusal("expectedGeneration" to 3.0))
    assertEquals("invalid_config", refusal("config" to config - "version"))
    // A blank employeeUu is refused just like a missing config version or a non-http base URL.
    assertEquals("invalid_config", refusal("identity" to mapOf("employeeUu" to " ", "installationId" to "i")))
    assertEquals("invalid_config", refusal("baseUrl" to "ftp://127.0.0.1"))
    // The config names emp-8 while the identity is emp-7.
    assertEquals("wrong_owner", refusal("config" to config + ("employee_uu" to "emp-8")))
    // A credential that expired at 1 ms is treated the same as having no credential.
    assertEquals("no_credential", refusal("credential" to mapOf("token" to "t", "expiresAtMs" to 1.0)))
    assertEquals("no_credential", refusal("credential" to null))
    // None of the refused installs moved the generation.
    assertEquals(0, host.call("readGeneration"))
  }

  @Test fun armMovesTheInstalledOwnerToArmed() {
    install(armed = false)
    assertEquals(0, LocationDevice.of(app).streamCount)
    // Arm takes the expected generation as a Double. 1.0 does not match the committed 0, so
    // nothing changes until arm(0.0) succeeds.
    assertEquals(false, host.call("arm", 1.0))
    assertEquals(true, host.call("arm", 0.0))
    assertEquals("armed", call("getHealth")["phase"])
    assertEquals(1, LocationDevice.of(app).streamCount)
  }

  @Test fun hasCredentialOnlyForTheOwner() {
    install()
    val own = call("hasCredential", Fixture.identity)
    assertEquals(true, own["present"])
    assertEquals(true, own["usable"])
    assertTrue(own["expiresAtMs"] is Double)
    val other = call("hasCredential", mapOf("employeeUu" to "emp-8", "installationId" to "inst-1"))
    // A different employee gets a fully absent answer, with a null expiry rather than a number.
    assertEquals(mapOf("present" to false, "usable" to false, "expiresAtMs" to null), other)
  }

  @Test fun invalidateAndClearTearEverythingDown() {
    for (name in listOf("invalidate", "clear")) {
      // The generation is read again in every round, because the previous round's teardown bumped
      // it.
      val generation = host.call("readGeneration") as Int
      assertEquals(true, call("install", Fixture.installArgs(server, generation))["ok"])
      assertEquals(true, host.call(name))
      assertEquals(generation + 1, host.call("readGeneration"))
      val health = call("getHealth")
      assertEquals(false, health["configured"])
      assertEquals("not_configured", health["dark"])
      // Teardown also closes the location stream that install opened.
      assertEquals(0, LocationDevice.of(app).streamCount)
      assertFalse(call("hasCredential", Fixture.identity)["present"] as Boolean)
    }
  }

  @Test fun getHealthReportsTheWindowAndADarkReason() {
    install()
    val health = call("getHealth")
    assertEquals(server.window!!.startMs.toDouble(), health["windowStartMs"])
    assertNull(health["dark"])
    // After fine location is denied, reconcile runs, and health then reports permission_fine as
    // the dark reason.
    shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    call("reconcile")
    assertEquals("permission_fine", call("getHealth")["dark"])
  }

  @Test fun reconcileFetchesTheConfigAndSendsOnHealth() {
    install()
    // The server's version changes to 2. reconcile fetches the config once, returns a health map
    // carrying version 2, and sends that same map as the only onHealth event.
    server.version = "2"
    val returned = call("reconcile")
    assertEquals(1, server.configRequests.get())
    assertEquals("2", returned["version"])
    assertEquals(listOf("onHealth" to returned), events)
  }

  @Test fun openKeepRunningOpensAutostartElseTheBatteryList() {
    val pm = shadowOf(app.packageManager)
    // A vendor autostart activity is registered so the "autostart" target can resolve.
    val vendor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    pm.addActivityIfNotPresent(vendor)
    val battery = ComponentName("com.android.settings", "com.android.settings.BatteryList")
    pm.addActivityIfNotPresent(battery)
    // CATEGORY_DEFAULT is added because an implicit startActivity resolves only against filters
    // that include it.
    pm.addIntentFilterForActivity(battery, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      .apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // With activity checking on, Robolectric makes startActivity throw when no activity matches,
    // so each success below means a real match was found.
    shadowOf(app).checkActivities(true)
    assertEquals(true, host.call("openKeepRunning", "autostart"))
    assertEquals(vendor, shadowOf(app).nextStartedActivity.component)
    assertEquals(true, host.call("openKeepRunning", "settings"))
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }
}
