/*
 * Because it extends the function type, any instance can be called or passed wherever a plain
 * (Array<HybridFaceSpec>) -> Unit lambda is expected.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
fun interface Func_void_std__vector_std__shared_ptr_HybridFaceSpec__ : (Array<HybridFaceSpec>) -> Unit {
  @Keep
  @DoNotStrip
  override operator fun invoke(faces: Array<HybridFaceSpec>)
}
