/*
 * Forwards a Throwable from Kotlin to native code: invoke hands the error unchanged to invoke_cxx,
 * which runs against the native peer held by mHybridData.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import dalvik.annotation.optimization.FastNative
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
class Func_void_std__exception_ptr_cxx @Keep @DoNotStrip private constructor(
  @Keep @DoNotStrip private val mHybridData: HybridData
) : Func_void_std__exception_ptr {
  @Keep
  @DoNotStrip
  override fun invoke(error: Throwable) {
    invoke_cxx(error)
  }

  /**
   * FastNative lowers the JNI call overhead, but the native side must then avoid blocking for
   * long.
   */
  @FastNative
  private external fun invoke_cxx(error: Throwable)
}
