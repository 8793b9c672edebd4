/*
 * Keeps a chain of one-shot exact alarms going for a registered task. Registering or changing
 * options arms the first fire, and each received broadcast arms the next fire one interval later
 * before running the task with the fire time and window end. Arming stops once the current time or
 * the requested trigger passes untilMs, and untilMs reads as 0 when absent, so such a task never
 * arms. mTask and mPendingIntent are the shared state: the task must be stored before arming, and
 * the stored intent is what disarming cancels.
 */
package com.gartevan.exactalarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import expo.modules.interfaces.taskManager.TaskConsumer
import expo.modules.interfaces.taskManager.TaskConsumerInterface
import expo.modules.interfaces.taskManager.TaskInterface
import expo.modules.interfaces.taskManager.TaskManagerUtilsInterface

/**
 * Task consumer that arms an exact, idle-wakeable alarm for its task. It drives every interval
 * itself (per-fire `setExactAndAllowWhileIdle`) until the task's `untilMs` has passed.
 */
class ExactWakeTaskConsumer(
  context: Context,
  taskManagerUtils: TaskManagerUtilsInterface
) : TaskConsumer(context, taskManagerUtils), TaskConsumerInterface {

  companion object {
    private const val TAG = "ExactWakeTaskConsumer"
    const val TASK_TYPE = "exactWake"
    /**
     * Used when the options give no readable intervalMs.
     */
    const val DEFAULT_INTERVAL_MS = 15L * 60L * 1000L // 15 min
    /**
     * Floor for every interval, so an intervalMs of 5000 becomes 60000.
     */
    const val MIN_INTERVAL_MS = 60L * 1000L
    /**
     * Minimum lead given to a trigger that is already due.
     */
    const val MIN_LEAD_MS = 1000L
    @JvmField
    var VERSION = 1
  }

  /**
   * Set in didRegister and cleared in didUnregister; while null, armNext and didReceiveBroadcast
   * do nothing.
   */
  private var mTask: TaskInterface? = null
  /**
   * Last intent handed to AlarmManager, kept so disarm can cancel it.
   */
  private var mPendingIntent: PendingIntent? = null

  // ==================== TaskConsumerInterface ====================

  override fun taskType(): String = TASK_TYPE

  override fun didRegister(task: TaskInterface) {
    // Assigned before arming because armNext returns early when mTask is null.
    mTask = task
    armNext(firstFireAt(task.getOptions()))
  }

  override fun didUnregister() {
    // Runs while mTask is still set, since disarm may rebuild the intent from it.
    disarm()
    mTask = null
  }

  override fun setOptions(options: Map<String, Any?>) {
    super.setOptions(options)
    // Re-arm as a fresh one-shot with the new options so cadence/window changes take effect
    // right away rather than when the already-armed alarm elapses.
    disarm()
    // Arming can be skipped here, for example when untilMs has passed, leaving no alarm after the
    // disarm.
    armNext(firstFireAt(options))
  }

  override fun didReceiveBroadcast(intent: Intent) {
    // A broadcast arriving after unregistration is ignored.
    val task = mTask ?: return
    val now = System.currentTimeMillis()
    // Re-arm the next exact fire before running the task body, so a failing task body
    // can't break the alarm chain.
    armNext(now + intervalMs(task.getOptions()))
    val bundle = Bundle().apply {
      // Times are stored as doubles in the bundle.
      putDouble("firedAtMs", now.toDouble())
      putDouble("untilMs", untilMs(task.getOptions()).toDouble())
    }
    try {
      // Failures are only logged, and the next alarm is already armed by then.
      getTaskManagerUtils().executeTask(task, bundle, null)
    } catch (e: Exception) {
      Log.w(TAG, "Exact wake task could not be executed.", e)
    }
  }

  // ==================== Exact scheduling ====================

  private fun armNext(triggerAtMs: Long) {
    val task = mTask ?: return
    val context = getContext() ?: return
    val untilMs = untilMs(task.getOptions())
    val now = System.currentTimeMillis()
    // Nothing is armed once either now or the requested trigger lies past untilMs.
    if (now > untilMs || triggerAtMs > untilMs) {
      Log.i(TAG, "Exact wake window over (until=$untilMs); not re-armed.")
      return
    }
    // A trigger that is already due is moved at least MIN_LEAD_MS into the future.
    val dueFloor = now + MIN_LEAD_MS
    // Example: with now 10000 and a requested trigger of 9500, dueFloor is 11000, so the alarm is
    // set for 11000.
    val effectiveTrigger = if (triggerAtMs < dueFloor) dueFloor else triggerAtMs
    val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    // On Android 12+ exact alarms need a special permission; without it this arm is a no-op.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
      Log.i(TAG, "Exact alarms not allowed; wake not armed (the watchdog stays the fallback).")
      return
    }
    // When no intent can be built, nothing is armed and mPendingIntent stays as it was.
    val pendingIntent = getTaskManagerUtils().createTaskIntent(context, task) ?: return
    // Stored before scheduling, so it is kept even if the OS refuses the alarm below.
    mPendingIntent = pendingIntent
    try {
      manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, effectiveTrigger, pendingIntent)
      Log.i(TAG, "Exact wake armed at $effectiveTrigger (until $untilMs).")
    } catch (e: SecurityException) {
      Log.w(TAG, "Exact alarm refused by the OS.", e)
    }
  }

  private fun disarm() {
    val context = getContext() ?: return
    // Falls back to rebuilding the task's intent when none is remembered, and returns when neither
    // is available.
    val pendingIntent = mPendingIntent
      ?: mTask?.let { getTaskManagerUtils().createTaskIntent(context, it) }
      ?: return
    (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pendingIntent)
    mPendingIntent = null
  }

  // ==================== Options ====================

  private fun intervalMs(options: Map<String, Any?>?): Long {
    // Example: an intervalMs of "30000" parses to 30000 and is raised to 60000.
    val raw = asLong(options?.get("intervalMs")) ?: DEFAULT_INTERVAL_MS
    return raw.coerceAtLeast(MIN_INTERVAL_MS)
  }

  /**
   * A missing or unreadable value gives 0, which armNext treats as a window already over.
   */
  private fun untilMs(options: Map<String, Any?>?): Long =
    asLong(options?.get("untilMs")) ?: 0L

  private fun firstFireAt(options: Map<String, Any?>?): Long {
    // A firstAtMs of zero or less is ignored, and the first fire then comes one interval from now.
    val explicit = asLong(options?.get("firstAtMs"))
    return if (explicit != null && explicit > 0) {
      explicit
    } else {
      System.currentTimeMillis() + intervalMs(options)
    }
  }

  /**
   * Numbers and numeric strings become Longs, with fractions truncated; NaN or infinite values,
   * strings like "1.5" and other types give null.
   */
  private fun asLong(value: Any?): Long? = when (value) {
    is Double -> if (value in -Double.MAX_VALUE..Double.MAX_VALUE) value.toLong() else null
    is Int -> value.toLong()
    is Long -> value
    is Float -> if (value in -Float.MAX_VALUE..Float.MAX_VALUE) value.toLong() else null
    is String -> value.toLongOrNull()
    else -> null
  }
}
