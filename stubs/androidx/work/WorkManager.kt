// Stand-in for androidx.work (not served): keeps unique work by name (KEEP / REPLACE), keeps
// periodic work until it is cancelled, and runs the worker classes for real with their input data
// when the device's scheduler (here: runPending) gets to them.
package androidx.work

import android.content.Context

enum class ExistingWorkPolicy { KEEP, REPLACE, APPEND }
enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE, CANCEL_AND_REENQUEUE }

class WorkManager private constructor(private val context: Context) {
    private val unique = LinkedHashMap<String, WorkRequest>()

    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        if (policy == ExistingWorkPolicy.KEEP && unique.containsKey(name)) return
        unique[name] = request
    }

    @Synchronized
    fun enqueueUniquePeriodicWork(
        name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest,
    ) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && unique.containsKey(name)) return
        unique[name] = request
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        unique.remove(name)
    }

    /** The names of the work that is waiting to run. */
    @Synchronized
    fun pendingNames(): Set<String> = LinkedHashSet(unique.keys)

    /**
     * Runs each waiting request once, in the order it was enqueued: one-time work leaves the queue
     * as it starts, periodic work stays for its next period. Returns the names that ran.
     */
    fun runPending(): List<String> {
        val due = synchronized(this) { LinkedHashMap(unique) }
        val ran = ArrayList<String>()
        for ((name, request) in due) {
            synchronized(this) {
                if (unique[name] !== request) return@synchronized null
                if (request is OneTimeWorkRequest) unique.remove(name)
                request
            } ?: continue
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData))
            (worker as Worker).doWork()
            ran.add(name)
        }
        return ran
    }

    companion object {
        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
