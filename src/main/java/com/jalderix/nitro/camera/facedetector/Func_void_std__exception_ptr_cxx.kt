/*
 * Forwards a Throwable from Kotlin to native code: invoke hands the error unchanged to invoke_cxx,
 * which runs against the native peer held by mHybridData.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
class Func_void_std__exception_ptr_cxx @Keep @KeepAnnotation private constructor(
  @Keep @KeepAnnotation private val mHybridData: HybridData
) : Func_void_std__exception_ptr {
  @Keep
  @KeepAnnotation
  override fun invoke(error: Throwable) {
    val result = invoke_cxx(error)
    return result
  }

  /**
   * FastNative lowers the JNI call overhead, but the native side must then avoid blocking for
   * long.
   */
  @FastNative
  private external fun invoke_cxx(error: Throwable)
}
