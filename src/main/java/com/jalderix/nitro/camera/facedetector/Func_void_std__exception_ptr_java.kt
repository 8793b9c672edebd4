/*
 * Adapts a Kotlin lambda to Func_void_std__exception_ptr, so invoke just calls the stored function
 * with the given error.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
class Func_void_std__exception_ptr_java(private val function: (error: Throwable) -> Unit) : Func_void_std__exception_ptr {
  @Keep
  @DoNotStrip
  override fun invoke(error: Throwable) {
    function(error)
  }
}
