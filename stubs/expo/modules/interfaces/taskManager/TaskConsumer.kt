// Stand-in for Expo's task-manager interfaces (expo.modules.interfaces.taskManager): the base class
// and interfaces that a task consumer is written against, with only the members the consumers
// call. The host that implements them lives beside them.
package expo.modules.interfaces.taskManager

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

open class TaskConsumer(context: Context, private val taskManagerUtils: TaskManagerUtilsInterface) {
  private val contextRef = WeakReference(context)

  fun getContext(): Context? = contextRef.get()

  fun getTaskManagerUtils(): TaskManagerUtilsInterface = taskManagerUtils

  open fun setOptions(options: Map<String, Any?>) {}
}

interface TaskConsumerInterface {
  fun taskType(): String
  fun didRegister(task: TaskInterface)
  fun didUnregister()
  fun setOptions(options: Map<String, Any?>)
  fun didReceiveBroadcast(intent: Intent)
}

interface TaskInterface {
  fun getOptions(): Map<String, Any?>?
}

fun interface TaskExecutionCallback {
  fun onFinished(response: Map<String, Any?>?)
}

interface TaskManagerUtilsInterface {
  fun createTaskIntent(context: Context, task: TaskInterface): PendingIntent?
  fun executeTask(task: TaskInterface, data: Bundle, callback: TaskExecutionCallback?)
}
