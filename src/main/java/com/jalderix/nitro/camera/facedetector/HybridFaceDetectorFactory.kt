/*
 * Concrete factory: each call builds a new detector or detector output, passing the given options
 * straight to the constructor with no caching or validation.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.jalderix.nitro.camera.HybridCameraOutputSpec
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
class HybridFaceDetectorFactory: HybridFaceDetectorFactorySpec() {
  @Keep
  @KeepAnnotation
  override fun createFaceDetector(options: FaceDetectorOptions): HybridFaceDetectorSpec = HybridFaceDetector(options)

  @Keep
  @KeepAnnotation
  override fun createFaceDetectorOutput(options: FaceDetectorOutputOptions): HybridCameraOutputSpec = HybridFaceDetectorOutput(options)
}
