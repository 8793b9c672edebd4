/*
 * Abstract base for the face detector factory as a HybridObject: subclasses supply the two create
 * methods, while createCxxPart builds the CxxPart that links this Kotlin object to its native
 * counterpart.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.jalderix.nitro.camera.HybridCameraOutputSpec
import com.jalderix.nitro.core.HybridObject
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
abstract class HybridFaceDetectorFactorySpec: HybridObject() {
  companion object {
    protected const val TAG: String = "HybridFaceDetectorFactorySpec"
  }

  @Keep
  @DoNotStrip
  abstract fun createFaceDetector(options: FaceDetectorOptions): HybridFaceDetectorSpec

  @Keep
  @DoNotStrip
  abstract fun createFaceDetectorOutput(options: FaceDetectorOutputOptions): HybridCameraOutputSpec

  override fun toString(): String {
    return "[HybridObject FaceDetectorFactory]"
  }

  override fun createCxxPart(): HybridFaceDetectorFactorySpec.CxxPart {
    return HybridFaceDetectorFactorySpec.CxxPart(this)
  }

  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridFaceDetectorFactorySpec): HybridObject.CxxPart(javaPart) {
    /**
     * Implemented in native code; returns the HybridData that ties this CxxPart to its native
     * instance.
     */
    protected override external fun initHybrid(): HybridData
  }
}
