/*
 * Implements the factory by building a new HybridImageFaceDetector from the given options on every
 * call, keeping no state and caching nothing.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Kotlin implementation of the ImageFaceDetectorFactory HybridObject.
 */
@Keep
@DoNotStrip
class HybridImageFaceDetectorFactory : HybridImageFaceDetectorFactorySpec() {
  @DoNotStrip
  @Keep
  override fun createImageFaceDetector(
    options: ImageFaceDetectorOptions
  ): HybridImageFaceDetectorSpec {
    return HybridImageFaceDetector(options)
  }
}
