/*
 * A camera output that detects faces in each frame the camera hands it, through a
 * HybridFaceDetector with the same settings, and passes them to onFacesDetected, or a failure to
 * onError.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.camera.HybridCameraOutputSpec
import com.jalderix.nitro.camera.HybridFrameSpec

@Keep
@DoNotStrip
class HybridFaceDetectorOutput(private val options: FaceDetectorOutputOptions) : HybridCameraOutputSpec() {
  private val detector = HybridFaceDetector(FaceDetectorOptions(options.cameraFacing, options.autoMode,
    options.windowWidth, options.windowHeight, options.performanceMode, options.runLandmarks, options.runContours,
    options.runClassifications, options.minFaceSize, options.trackingEnabled))

  override fun onFrame(frame: HybridFrameSpec) {
    val faces = try {
      detector.detectFaces(frame)
    } catch (e: Exception) {
      options.onError(e)
      return
    }
    options.onFacesDetected(faces)
  }
}
