// Stand-in for Play services' Tasks (com.google.android.gms.tasks): waits for a Task's outcome.
// Stand-in tasks are settled when returned, so await never blocks.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

object Tasks {
  @JvmStatic
  @Throws(ExecutionException::class, InterruptedException::class)
  fun <T> await(task: Task<T>): T = task.outcome()
}
