/*
 * Tests ExactWakeTaskConsumer through a TaskManagerHost against Robolectric's shadow AlarmManager,
 * with exact alarms allowed before each test. It covers the register, fire and re-arm chain, the
 * default interval and its floor, when firstAtMs is kept or moved, windows that arm nothing, and
 * setOptions and unregister. fire() sends the armed alarm's PendingIntent and idles the main
 * looper, so the task and any re-arm finish before the checks. The consumer reads the clock
 * itself, so timing checks bracket each call between two clock readings.
 */
package com.gartevan.exactalarm

import android.app.AlarmManager
import android.content.Context
import android.os.Bundle
import com.gartevan.exactalarm.ExactWakeTaskConsumer.Companion.DEFAULT_INTERVAL_MS
import com.gartevan.exactalarm.ExactWakeTaskConsumer.Companion.MIN_INTERVAL_MS
import com.gartevan.exactalarm.ExactWakeTaskConsumer.Companion.MIN_LEAD_MS
import expo.modules.interfaces.taskManager.TaskManagerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ExactWakeTaskConsumerTest {
  /**
   * JUnit creates a new instance for each test, so every test gets its own host, executed list and
   * now.
   */
  private val context: Context = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  private val host = TaskManagerHost(context)
  private val executed = ArrayList<Bundle>()
  /**
   * now is taken when the test object is built, so by the time the consumer runs, times measured
   * from it lie slightly in the past.
   */
  private val now = System.currentTimeMillis()
  private val inAnHour = now + 3_600_000

  @Before
  fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

  private fun register(name: String, options: Map<String, Any?>) =
    host.registerTask(name, options, ::ExactWakeTaskConsumer) { executed += it }

  private fun fire() {
    alarms.nextScheduledAlarm!!.operation!!.send() // taken off the schedule as it fires
    ShadowLooper.idleMainLooper()
  }

  /**
   * single() throws unless exactly one alarm is armed, so every use of it also checks the alarm
   * count.
   */
  private fun armedAt() = alarms.scheduledAlarms.single().triggerAtTime

  /** Runs [block] and checks that the one armed alarm lies [delayMs] after the time it ran. */
  private fun armsAfter(delayMs: Long, block: () -> Unit) {
    val before = System.currentTimeMillis()
    block()
    val after = System.currentTimeMillis()
    val at = armedAt()
    // The trigger minus delayMs must fall within before..after. For example, a delay of 120000
    // with the block running between 1000 and 1005 accepts triggers from 121000 to 121005.
    assertTrue("armed at $at, not $delayMs after $before..$after", at - delayMs in before..after)
  }

  @Test
  fun registerFireExecuteChain() {
    // Across the tests the options use Double, Int and Long values, so the consumer must read each
    // of them.
    val options = mapOf("intervalMs" to 120_000.0, "untilMs" to inAnHour.toDouble())
    armsAfter(120_000) { register("wake", options) }
    val alarm = alarms.scheduledAlarms.single()
    // RTC_WAKEUP together with allowWhileIdle lets the alarm wake the device, even in idle mode.
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    assertTrue(alarm.allowWhileIdle)

    armsAfter(120_000) { fire() }
    val data = executed.single()
    assertEquals(inAnHour.toDouble(), data.getDouble("untilMs"), 0.0)
    // The re-arm is counted from the fire time the task received, so the next trigger is exactly
    // firedAtMs plus the interval.
    assertEquals(data.getDouble("firedAtMs").toLong() + 120_000, armedAt())

    // A second fire runs the task again but still leaves one alarm, so each re-arm replaces the
    // previous alarm rather than adding one.
    fire()
    assertEquals(2, executed.size)
    assertEquals(1, alarms.scheduledAlarms.size)
  }

  @Test
  fun intervalDefaultsAndHasAFloor() {
    armsAfter(DEFAULT_INTERVAL_MS) { register("t", mapOf("untilMs" to inAnHour)) }
    host.unregisterTask("t")
    // 5000 ms is below MIN_INTERVAL_MS, so the first alarm is placed at the floor instead.
    armsAfter(MIN_INTERVAL_MS) { register("t", mapOf("intervalMs" to 5000, "untilMs" to inAnHour)) }
    host.unregisterTask("t")
    // The floor also holds for the re-arm after a fire.
    register("t", mapOf("intervalMs" to 5000, "firstAtMs" to now + 90_000, "untilMs" to inAnHour))
    armsAfter(MIN_INTERVAL_MS) { fire() }
  }

  @Test
  fun firstAtMsIsKeptUnlessAlreadyDueOrNotPositive() {
    register("t", mapOf("firstAtMs" to (now + 300_000).toDouble(), "untilMs" to inAnHour))
    assertEquals(now + 300_000, armedAt())
    host.unregisterTask("t")
    // Already due: moved to the due floor.
    armsAfter(MIN_LEAD_MS) { register("t", mapOf("firstAtMs" to now - 500, "untilMs" to inAnHour)) }
    host.unregisterTask("t")
    // firstAtMs 0 counts as unset, so the first alarm comes one default interval after
    // registration.
    armsAfter(DEFAULT_INTERVAL_MS) { register("t", mapOf("firstAtMs" to 0, "untilMs" to inAnHour)) }
  }

  @Test
  fun untilMsAbsentOrPassedArmsNothing() {
    // "absent" has no untilMs, "passed" has a window that ended 1 ms before now, and "beyond"
    // would put its first alarm after untilMs.
    register("absent", mapOf("intervalMs" to 60_000))
    register("passed", mapOf("firstAtMs" to now - 5000, "untilMs" to now - 1))
    register("beyond", mapOf("firstAtMs" to now + 120_000, "untilMs" to now + 60_000))
    assertTrue(alarms.scheduledAlarms.isEmpty())

    // The last fire inside the window still runs the task but arms no next one.
    register("last", mapOf("firstAtMs" to now + 10_000, "untilMs" to now + 30_000))
    fire()
    assertEquals(1, executed.size)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun setOptionsRearmsAndUnregisterCancels() {
    register("t", mapOf("untilMs" to inAnHour))
    // setOptions re-arms at once, with the new 5-minute interval counted from the call.
    armsAfter(300_000) { host.setOptions("t", mapOf("intervalMs" to 300_000, "untilMs" to inAnHour)) }
    // With the window over the armed alarm is cancelled and none replaces it.
    host.setOptions("t", mapOf("untilMs" to now - 1))
    assertTrue(alarms.scheduledAlarms.isEmpty())

    // Restoring a future untilMs arms exactly one alarm again.
    host.setOptions("t", mapOf("untilMs" to inAnHour))
    assertEquals(1, alarms.scheduledAlarms.size)
    host.unregisterTask("t")
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }
}
