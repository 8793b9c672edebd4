/*
 * Defines an exception holding two values read from a response's g0() result, or nulls when g0()
 * returns null.
 */
package com.facebook.imagepipeline.backends.okhttp3

import okhttp3.Response
import w9.t_2

/** Carries the code and [t_2] taken from a response's [Response.g0]. */
class d_2(private val o: Int?, private val p: t_2?): Exception() {
  companion object {
    /**
     * Each call invokes g0() twice, once for each constructor argument.
     */
    fun a(response: Response): d_2 {
      return d_2(
        response.g0()?.n(),
        response.g0()?.U()
      )
    }
  }
}
