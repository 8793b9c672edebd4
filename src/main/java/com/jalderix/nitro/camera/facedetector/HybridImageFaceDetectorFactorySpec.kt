/*
 * Declares the abstract Kotlin side of a factory whose one method, createImageFaceDetector, turns
 * an ImageFaceDetectorOptions value into an image face detector. Unlike the detectors it creates,
 * it declares no checked exceptions. createCxxPart pairs each instance with a CxxPart whose
 * initHybrid is native.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.jalderix.nitro.core.HybridObject
import com.facebook.proguard.annotations.DoNotStrip

/**
 * A Kotlin class representing the ImageFaceDetectorFactory HybridObject.
 * Implement this abstract class to create Kotlin-based instances of ImageFaceDetectorFactory.
 */
@Keep
@DoNotStrip
@Suppress("KotlinJniMissingFunction", "PropertyName", "RedundantSuppression")
abstract class HybridImageFaceDetectorFactorySpec: HybridObject() {
  override fun toString(): String {
    return "[HybridObject ImageFaceDetectorFactory]"
  }

  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun createImageFaceDetector(options: ImageFaceDetectorOptions): HybridImageFaceDetectorSpec

  /**
   * TAG holds the class name as a string, and because it is protected, subclasses can see it.
   */
  companion object {
    protected const val TAG = "HybridImageFaceDetectorFactorySpec"
  }

  // Native counterpart of this HybridObject
  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridImageFaceDetectorFactorySpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }
}
