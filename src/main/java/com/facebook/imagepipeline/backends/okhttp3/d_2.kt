/*
 * Defines an exception holding the code and headers of a response's networkResponse(), or nulls when
 * networkResponse() returns null.
 */
package com.facebook.imagepipeline.backends.okhttp3

import okhttp3.Response
import okhttp3.Headers

/** Carries the code and [Headers] taken from a response's [Response.networkResponse]. */
class d_2(private val responseCode: Int?, private val responseHeaders: Headers?): Exception() {
  companion object {
    /**
     * Each call invokes networkResponse() twice, once for each constructor argument.
     */
    fun a(response: Response): d_2 {
      return d_2(
        response.networkResponse()?.code(),
        response.networkResponse()?.headers()
      )
    }
  }
}
