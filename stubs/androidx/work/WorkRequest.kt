// Stand-in for androidx.work (not served): one-time and periodic requests for a worker class.
package androidx.work

import java.util.concurrent.TimeUnit

abstract class WorkRequest(
    val workerClass: Class<out ListenableWorker>,
    val constraints: Constraints?,
    val inputData: Data,
)

class OneTimeWorkRequest(
    workerClass: Class<out ListenableWorker>, constraints: Constraints?, inputData: Data,
) : WorkRequest(workerClass, constraints, inputData) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints: Constraints? = null
        private var inputData = Data.EMPTY
        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }
        fun setInputData(data: Data): Builder = apply { inputData = data }
        fun build() = OneTimeWorkRequest(workerClass, constraints, inputData)
    }
}

class PeriodicWorkRequest(
    workerClass: Class<out ListenableWorker>, constraints: Constraints?, inputData: Data,
    val intervalMs: Long,
) : WorkRequest(workerClass, constraints, inputData) {
    class Builder(private val workerClass: Class<out ListenableWorker>, interval: Long, unit: TimeUnit) {
        /**
         * The interval is kept exactly as given, whereas WorkManager raises any period under 15
         * minutes to 15 minutes.
         */
        private val intervalMs = unit.toMillis(interval)
        private var constraints: Constraints? = null
        private var inputData = Data.EMPTY
        fun setConstraints(constraints: Constraints): Builder = apply { this.constraints = constraints }
        fun setInputData(data: Data): Builder = apply { inputData = data }
        fun build() = PeriodicWorkRequest(workerClass, constraints, inputData, intervalMs)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() =
    OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, interval, unit)
