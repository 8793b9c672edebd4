/*
 * Adapts a Kotlin lambda to Func_void_std__exception_ptr, so invoke just calls the stored function
 * with the given error.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
class Func_void_std__exception_ptr_java(private val function: (error: Throwable) -> Unit) : Func_void_std__exception_ptr {
  @Keep
  @KeepAnnotation
  override fun invoke(error: Throwable) {
    val result = function(error)
    return result
  }
}
