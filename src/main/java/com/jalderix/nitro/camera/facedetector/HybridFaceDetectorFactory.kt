/*
 * Concrete factory: each call builds a new detector or detector output, passing the given options
 * straight to the constructor with no caching or validation.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.jalderix.nitro.camera.HybridCameraOutputSpec
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
class HybridFaceDetectorFactory: HybridFaceDetectorFactorySpec() {
  @Keep
  @DoNotStrip
  override fun createFaceDetector(options: FaceDetectorOptions): HybridFaceDetectorSpec = HybridFaceDetector(options)

  @Keep
  @DoNotStrip
  override fun createFaceDetectorOutput(options: FaceDetectorOutputOptions): HybridCameraOutputSpec = HybridFaceDetectorOutput(options)
}
