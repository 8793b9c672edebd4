/*
 * Declares the abstract Kotlin side of a face detector that native code can call. A subclass
 * supplies detectFaces, which takes a camera frame and returns an array of face objects, and may
 * throw InterruptedException or ExecutionException. createCxxPart pairs each instance with a
 * CxxPart whose initHybrid is implemented natively.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.jalderix.nitro.camera.HybridFrameSpec
import com.jalderix.nitro.core.HybridObject
import com.facebook.proguard.annotations.DoNotStrip
import java.util.concurrent.ExecutionException

/**
 * A Kotlin class representing the FaceDetector HybridObject.
 * Implement this abstract class to create Kotlin-based instances of FaceDetector.
 */
@Keep
@DoNotStrip
@Suppress("KotlinJniMissingFunction", "PropertyName", "RedundantSuppression")
abstract class HybridFaceDetectorSpec: HybridObject() {
  override fun toString(): String {
    return "[HybridObject FaceDetector]"
  }

  /**
   * Each call builds a new CxxPart around this instance, and that part's external initHybrid
   * returns the HybridData that links it to native code.
   */
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  @DoNotStrip
  @Keep
  @Throws(InterruptedException::class, ExecutionException::class)
  abstract fun detectFaces(frame: HybridFrameSpec): Array<HybridFaceSpec>

  companion object {
    protected const val TAG = "HybridFaceDetectorSpec"
  }

  // Native counterpart of this HybridObject
  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridFaceDetectorSpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }
}
