/*
 * Passes an array of HybridFaceSpec to native code: invoke forwards it unchanged to invoke_cxx,
 * which runs against the native peer tied to mHybridData.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
class Func_void_std__vector_std__shared_ptr_HybridFaceSpec___cxx @Keep @KeepAnnotation private constructor(
  @Keep @KeepAnnotation private val mHybridData: HybridData
) : Func_void_std__vector_std__shared_ptr_HybridFaceSpec__ {
  @Keep
  @KeepAnnotation
  override fun invoke(faces: Array<HybridFaceSpec>) {
    val result = invoke_cxx(faces)
    return result
  }

  /**
   * FastNative lowers the JNI call overhead, but the native side must then avoid blocking for
   * long.
   */
  @FastNative
  private external fun invoke_cxx(faces: Array<HybridFaceSpec>)
}
