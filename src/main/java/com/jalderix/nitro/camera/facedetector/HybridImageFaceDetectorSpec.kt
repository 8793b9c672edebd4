/*
 * Declares the abstract Kotlin side of a detector that takes an InputImage rather than a camera
 * frame, and a subclass supplies detectFaces, which returns an array of face objects. Unlike the
 * frame detector, detectFaces may also throw IOException as well as InterruptedException and
 * ExecutionException. createCxxPart pairs each instance with a CxxPart whose native initHybrid
 * returns its HybridData.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.jalderix.nitro.core.HybridObject
import com.facebook.proguard.annotations.DoNotStrip
import java.io.IOException
import java.util.concurrent.ExecutionException

/**
 * A Kotlin class representing the ImageFaceDetector HybridObject.
 * Implement this abstract class to create Kotlin-based instances of ImageFaceDetector.
 */
@Keep
@DoNotStrip
@Suppress("KotlinJniMissingFunction", "PropertyName", "RedundantSuppression")
abstract class HybridImageFaceDetectorSpec: HybridObject() {
  override fun toString(): String {
    return "[HybridObject ImageFaceDetector]"
  }

  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  @DoNotStrip
  @Keep
  @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
  abstract fun detectFaces(image: InputImage): Array<HybridFaceSpec>

  companion object {
    protected const val TAG = "HybridImageFaceDetectorSpec"
  }

  // Native counterpart of this HybridObject
  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridImageFaceDetectorSpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }
}
