// Stand-in for Play services' Task (com.google.android.gms.tasks): the outcome of a client call.
// The location stand-in settles each call before returning it, so a failure listener added later
// is called at once with the failure.
package com.google.android.gms.tasks

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}

class Task<T> private constructor(private val failure: Exception?) {
  fun addOnFailureListener(listener: OnFailureListener): Task<T> {
    failure?.let { listener.onFailure(it) }
    return this
  }

  companion object {
    fun <T> succeeded(): Task<T> = Task(null)
    fun <T> failed(e: Exception): Task<T> = Task(e)
  }
}
