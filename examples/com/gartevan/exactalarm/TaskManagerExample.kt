/*
 * Drives ExactWakeTaskConsumer through a TaskManagerHost under Robolectric and prints which alarm
 * is armed after each step. The steps are registering with a 2-minute interval and a one-hour
 * window, firing one alarm, changing the interval, unregistering, and registering a task whose
 * untilMs has already passed. The shadow AlarmManager is told that exact alarms are allowed before
 * anything registers. armed() looks only at the next scheduled alarm, so it prints one trigger
 * time, not every alarm.
 */
package com.gartevan.exactalarm

import android.app.AlarmManager
import android.content.Context
import expo.modules.interfaces.taskManager.TaskManagerHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** The task manager's part: registers an exact-wake task, fires its alarms and changes it. */
@RunWith(RobolectricTestRunner::class)
class TaskManagerExample {
  @Test
  fun run() {
    val context: Context = RuntimeEnvironment.getApplication()
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    ShadowAlarmManager.setCanScheduleExactAlarms(true) // as a device that allows exact alarms
    fun armed() = alarms.peekNextScheduledAlarm()?.let { "armed at ${it.triggerAtTime}" } ?: "nothing armed"

    val host = TaskManagerHost(context)
    val now = System.currentTimeMillis()
    // untilMs lies one hour after now; intervalMs is an Int and untilMs a Double, so the consumer
    // receives mixed number types.
    val options = mapOf("intervalMs" to 120_000, "untilMs" to (now + 3_600_000).toDouble())
    host.registerTask("wake", options, ::ExactWakeTaskConsumer) { data ->
      println("task executed: firedAtMs=${data.getDouble("firedAtMs")} untilMs=${data.getDouble("untilMs")}")
    }
    println("registered at $now, untilMs ${now + 3_600_000}: ${armed()}")

    // Sending the PendingIntent delivers the alarm, and idling the main looper lets the work that
    // the delivery posted finish before the next print.
    alarms.nextScheduledAlarm!!.operation!!.send() // taken off the schedule as it fires
    ShadowLooper.idleMainLooper()
    println("after the fire: ${armed()}")

    // Adding a pair to the map replaces its intervalMs key and keeps untilMs.
    host.setOptions("wake", options + ("intervalMs" to 300_000))
    println("setOptions intervalMs 300000: ${armed()}")

    host.unregisterTask("wake")
    println("unregistered: ${armed()}")

    host.registerTask("late", mapOf("untilMs" to now - 1000), ::ExactWakeTaskConsumer) {}
    println("task with untilMs passed: ${armed()}")
  }
}
