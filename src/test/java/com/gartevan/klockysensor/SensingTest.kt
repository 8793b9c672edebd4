/*
 * Runs the armed module end to end under Robolectric. Location fixes arrive through
 * LocationDevice, and alarms, the foreground SensorService, the upload and config workers, config
 * refresh and boot broadcasts are each driven by hand. Results are checked against the sighting
 * queue, the stored facts and what the local AttendanceServer received. Each test first installs
 * at generation 0 with armed set. idle drains main-looper work so broadcast receivers finish, and
 * startedTriggers drains the record of started services.
 */
package com.gartevan.klockysensor

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.work.WorkManager
import attendance.AttendanceServer
import com.google.android.gms.location.LocationDevice
import expo.modules.kotlin.modules.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Jobs 10-16: what Android, Play services, WorkManager and the server drive after arm. */
@RunWith(RobolectricTestRunner::class)
class SensingTest {
  private val app = Fixture.app()
  private val server = Fixture.server()
  private val host = ModuleHost(KlockySensorModule(), app)
  private val device = LocationDevice.of(app)
  private val work = WorkManager.getInstance(app)
  /**
   * These are getters, so each use fetches the singleton of the current app.
   */
  private val store get() = SensorStore.get(app)
  private val queue get() = SightingQueue.get(app)

  @After fun stop() = server.close()

  private fun arm() = assertEquals(true, (host.call("install", Fixture.installArgs(server, 0)) as Map<*, *>)["ok"])

  /**
   * By default a fix sits at the office centre with 20 m accuracy and the current time.
   */
  private fun fix(lat: Double = Fixture.office.lat, lng: Double = Fixture.office.lng) = Location("fused").apply {
    latitude = lat
    longitude = lng
    accuracy = 20f
    time = System.currentTimeMillis()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * The sequence pulls nextStartedService until it returns null, so one call both reads and clears
   * the starts seen so far.
   */
  private fun startedTriggers() = generateSequence { shadowOf(app).nextStartedService }
    .map { it.getStringExtra("trigger") }.toList()

  @Test fun streamFixIsQueuedAndUploadRequested() {
    arm()
    // The upload request that arm may have queued is cancelled, so its presence afterwards must
    // come from the fix.
    work.cancelUniqueWork(UploadWorker.UNIQUE_NOW)
    // The point 47.0, 8.0 lies outside the office zone, so the row is stored as outside with no
    // transition.
    device.deliver(fix(47.0, 8.0))
    idle()
    val row = queue.batch(0, System.currentTimeMillis()).single()
    assertEquals(false, row.inside)
    assertNull(row.transition)
    assertTrue(UploadWorker.UNIQUE_NOW in work.pendingNames())
    // A delivery without its generation never persists.
    app.sendBroadcast(Intent(SensorRegistrar.ACTION_FIX).setClass(app, SightingReceiver::class.java)
      .putParcelableArrayListExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", arrayListOf(fix())))
    idle()
    assertEquals(1, queue.count())
  }

  @Test fun fenceTransitionsAreStoredAndStartTheService() {
    arm()
    // This discards the service starts caused by arm.
    startedTriggers()
    device.deliver(fix())
    idle()
    // The first fix is inside the office and the second is outside, producing enter then exit.
    // Both start the service with the geofence trigger.
    device.deliver(fix(47.5, 8.5))
    idle()
    val rows = queue.batch(0, System.currentTimeMillis())
    // Rows from the latest transition on are sent first.
    assertEquals(listOf("exit", "enter"), rows.mapNotNull { it.transition })
    assertEquals(listOf("geofence", "geofence"), startedTriggers())
  }

  @Test fun alarmsFireIntoTheReceiver() {
    // Exact alarms must be allowed for the exact window-start alarm to be scheduled.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val now = System.currentTimeMillis()
    server.nextWindow = AttendanceServer.Window("2026-12-25", 43, now + DAY_MS, now + DAY_MS + 3_600_000,
      now + DAY_MS + 4_000_000, listOf(Fixture.office))
    arm()
    val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // Alarms are keyed by the last dotted segment of their intent action.
    val byAction = am.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.action!!.substringAfterLast('.') }
    assertEquals(server.window!!.closeMs, byAction.getValue("WINDOW_CLOSE").triggerAtTime)
    assertEquals(now + DAY_MS, byAction.getValue("WINDOW_START_EXACT").triggerAtTime)
    // The refresh alarm fires PRE_NEXT_LEAD_MS before the next window starts.
    assertEquals(now + DAY_MS - SensorRegistrar.PRE_NEXT_LEAD_MS, byAction.getValue("PRE_NEXT_REFRESH").triggerAtTime)
    startedTriggers()
    work.cancelUniqueWork(UploadWorker.UNIQUE_NOW)
    // Sending each alarm's PendingIntent queues the config refresh and the upload-now work, and
    // starts the service once with the exact-alarm trigger.
    for (action in listOf("PRE_NEXT_REFRESH", "WINDOW_CLOSE", "WINDOW_START_EXACT")) {
      byAction.getValue(action).operation!!.send()
      idle()
    }
    assertTrue(work.pendingNames().containsAll(listOf(ConfigRefreshWorker.UNIQUE, UploadWorker.UNIQUE_NOW)))
    assertEquals(listOf("exact-alarm"), startedTriggers())
  }

  @Test fun serviceRecordsFixesUploadsAndStopsWhenTheGenerationMoves() {
    arm()
    // The service is started directly with the arm trigger. It goes to the foreground, marks
    // itself running and registers one location callback.
    val controller = Robolectric.buildService(SensorService::class.java,
      Intent(app, SensorService::class.java).putExtra("trigger", "arm")).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertNotNull(service.lastForegroundNotification)
    assertTrue(SensorService.running)
    assertEquals(1, device.callbackCount)
    device.deliver(fix())
    idle()
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
    val deadline = System.currentTimeMillis() + 5000
    // The server is polled in real time for up to 5 s, because the sightings reach it
    // asynchronously.
    while (server.sightings.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(3, server.sightings.size)
    // Moving the generation makes the running service stop itself on its next looper pass.
    host.call("invalidate")
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
    assertTrue(service.isStoppedBySelf)
  }

  @Test fun uploadWorkerPostsAndTheAnswerDecides() {
    arm()
    device.deliver(fix())
    idle()
    // Running the pending upload sends the queued rows and empties the queue.
    work.runPending()
    assertEquals(0, queue.count())
    assertEquals(2, server.sightings.size)
    assertNotNull(store.facts().lastUploadMs)

    server.sightingsStatus = 429
    // With a 429 carrying a 30 s Retry-After, nothing new reaches the server and the rows stay.
    // The backoff lands beyond now plus 25 s, allowing for time spent in the run.
    server.retryAfterS = 30
    device.deliver(fix(47.5, 8.5))
    idle()
    work.runPending()
    assertEquals(2, server.sightings.size)
    assertTrue(queue.count() >= 2)
    assertTrue(store.facts().backoffUntilMs > System.currentTimeMillis() + 25_000)

    // The backoff is cleared so the direct uploadOnce call below is not held back by it.
    store.updateFacts { it.copy(backoffUntilMs = 0) }
    server.sightingsStatus = 403
    server.sightingsCode = "native_off"
    // A 403 with native_off empties the queue, sets native_off as the dark reason and closes the
    // location stream.
    Uploader(app).uploadOnce("test")
    assertEquals(0, queue.count())
    assertEquals("native_off", store.facts().dark)
    assertEquals(0, device.streamCount)
  }

  @Test fun credentialExpiredOnA401() {
    arm()
    device.deliver(fix())
    idle()
    // The server now expects another token, so the stored one is rejected with a 401.
    server.token = "other"
    assertEquals(Outcome.CredentialExpired, Uploader(app).uploadOnce("test"))
    assertEquals("credential_expired", store.facts().dark)
    assertEquals(false, store.secure().credential!!.usable)
  }

  @Test fun configRefreshAppliesWindowRotationAndRefusals() {
    arm()
    val now = System.currentTimeMillis()
    // The server moves today's close and offers a rotated token valid for one day. One refresh
    // applies both.
    server.window = server.window!!.copy(closeMs = now + 5_000_000)
    server.rotation = "token-2" to now + DAY_MS
    ConfigRefreshWorker.enqueue(app)
    assertEquals(listOf(ConfigRefreshWorker.UNIQUE), work.runPending().filter { it == ConfigRefreshWorker.UNIQUE })
    assertEquals(now + 5_000_000, store.config()!!.window!!.closeMs)
    assertEquals("token-2", store.secure().credential!!.token)

    server.enabled = false
    server.reason = "flag_off"
    // A disabled config still counts as a successful refresh. It sets native_off as the dark
    // reason and stops the location stream.
    assertTrue(ConfigFetcher.refresh(app, "test"))
    assertEquals("native_off", store.facts().dark)
    assertEquals(0, device.streamCount)

    server.enabled = true
    server.employeeUu = "emp-8"
    // A config for another employee is refused, and the state falls back to not_configured.
    assertEquals(false, ConfigFetcher.refresh(app, "test"))
    assertEquals("not_configured", store.facts().dark)
  }

  @Test fun bootAndPackageReplacedReapply() {
    arm()
    // The location registration and the periodic upload are removed, so the broadcasts below must
    // bring them back.
    SensorRegistrar.unregister(app)
    work.cancelUniqueWork(UploadWorker.UNIQUE_PERIODIC)
    // A package replacement re-registers the stream but does not record a boot as handled.
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, BootReceiver::class.java))
    idle()
    assertEquals(1, device.streamCount)
    assertNull(store.facts().lastBootHandledMs)
    // Only BOOT_COMPLETED records lastBootHandledMs. It also queues the periodic upload and the
    // config refresh.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
    idle()
    assertNotNull(store.facts().lastBootHandledMs)
    assertTrue(work.pendingNames().containsAll(listOf(UploadWorker.UNIQUE_PERIODIC, ConfigRefreshWorker.UNIQUE)))
  }

  private companion object {
    const val DAY_MS = Fixture.DAY
  }
}
