/*
 * Passes an array of HybridFaceSpec to native code: invoke forwards it unchanged to invoke_cxx,
 * which runs against the native peer tied to mHybridData.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
class Func_void_std__vector_std__shared_ptr_HybridFaceSpec___cxx @Keep @DoNotStrip private constructor(
  @Keep @DoNotStrip private val mHybridData: HybridData
) : Func_void_std__vector_std__shared_ptr_HybridFaceSpec__ {
  @Keep
  @DoNotStrip
  override fun invoke(faces: Array<HybridFaceSpec>) {
    invoke_cxx(faces)
  }

  /**
   * FastNative lowers the JNI call overhead, but the native side must then avoid blocking for
   * long.
   */
  @FastNative
  private external fun invoke_cxx(faces: Array<HybridFaceSpec>)
}
