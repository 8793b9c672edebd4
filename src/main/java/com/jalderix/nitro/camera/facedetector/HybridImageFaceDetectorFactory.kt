/*
 * Implements the factory by building a new HybridImageFaceDetector from the given options on every
 * call, keeping no state and caching nothing.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import annotations.KeepAnnotation

/**
 * Kotlin implementation of the ImageFaceDetectorFactory HybridObject.
 */
@Keep
@KeepAnnotation
class HybridImageFaceDetectorFactory : HybridImageFaceDetectorFactorySpec() {
  @KeepAnnotation
  @Keep
  override fun createImageFaceDetector(
    options: ImageFaceDetectorOptions
  ): HybridImageFaceDetectorSpec {
    return HybridImageFaceDetector(options)
  }
}
