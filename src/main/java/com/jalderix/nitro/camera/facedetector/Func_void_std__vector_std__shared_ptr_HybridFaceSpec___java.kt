/*
 * Adapts a Kotlin lambda to Func_void_std__vector_std__shared_ptr_HybridFaceSpec__; invoke hands
 * the same faces array reference to the stored function, with no copy and no checks.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
class Func_void_std__vector_std__shared_ptr_HybridFaceSpec___java(private val function: (faces: Array<HybridFaceSpec>) -> Unit) : Func_void_std__vector_std__shared_ptr_HybridFaceSpec__ {
  @Keep
  @DoNotStrip
  override fun invoke(faces: Array<HybridFaceSpec>) {
    function(faces)
  }
}
