// Stand-in for Play services' Task (com.google.android.gms.tasks): the outcome of a client call.
// The stand-ins settle each call before returning it, so a failure listener added later
// is called at once with the failure.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}

class Task<T> private constructor(private val failure: Exception?, private val result: T? = null) {
  fun addOnFailureListener(listener: OnFailureListener): Task<T> {
    failure?.let { listener.onFailure(it) }
    return this
  }

  // What Tasks.await gives: the result, or the failure wrapped.
  @Suppress("UNCHECKED_CAST")
  internal fun outcome(): T = if (failure != null) throw ExecutionException(failure) else result as T

  companion object {
    fun <T> succeeded(result: T? = null): Task<T> = Task(null, result)
    fun <T> failed(e: Exception): Task<T> = Task(e)
  }
}
