// Stand-in for the app's task manager, the host of task consumers: it keeps the registered tasks,
// creates each task's consumer with a context and itself as the utils, builds the task's broadcast
// PendingIntent, routes that broadcast (from a receiver it registers) back to the consumer's
// didReceiveBroadcast, and executes the task body that was registered with it.
package expo.modules.interfaces.taskManager

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle

class TaskManagerHost(private val context: Context) : TaskManagerUtilsInterface {
  private class HostTask(
    val name: String,
    var taskOptions: Map<String, Any?>?,
    val body: (Bundle) -> Unit,
  ) : TaskInterface {
    lateinit var consumer: TaskConsumerInterface
    override fun getOptions() = taskOptions
  }

  private val tasks = LinkedHashMap<String, HostTask>()

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      tasks[intent.data?.schemeSpecificPart]?.consumer?.didReceiveBroadcast(intent)
    }
  }

  init {
    val filter = IntentFilter(ACTION).apply { addDataScheme(SCHEME) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
  }

  fun registerTask(
    name: String,
    options: Map<String, Any?>,
    newConsumer: (Context, TaskManagerUtilsInterface) -> TaskConsumerInterface,
    body: (Bundle) -> Unit,
  ) {
    val task = HostTask(name, options, body)
    task.consumer = newConsumer(context, this)
    tasks[name] = task
    task.consumer.didRegister(task)
  }

  /** The task reads the new options before its consumer is told of them. */
  fun setOptions(name: String, options: Map<String, Any?>) {
    val task = tasks.getValue(name)
    task.taskOptions = options
    task.consumer.setOptions(options)
  }

  fun unregisterTask(name: String) {
    tasks.getValue(name).consumer.didUnregister()
    tasks.remove(name)
  }

  override fun createTaskIntent(context: Context, task: TaskInterface): PendingIntent? {
    val name = (task as? HostTask)?.name ?: return null
    val intent = Intent(ACTION, Uri.fromParts(SCHEME, name, null)).setPackage(context.packageName)
    return PendingIntent.getBroadcast(
      context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /** Runs the task body with the data; the body gives no response. */
  override fun executeTask(task: TaskInterface, data: Bundle, callback: TaskExecutionCallback?) {
    (task as HostTask).body(data)
    callback?.onFinished(null)
  }

  companion object {
    private const val ACTION = "expo.modules.interfaces.taskManager.TASK_EVENT"
    private const val SCHEME = "task"
  }
}
