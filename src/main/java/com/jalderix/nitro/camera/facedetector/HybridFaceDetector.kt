/*
 * Detects faces in camera frames with ML Kit, set up once from the options. Each frame is turned
 * upright by the device orientation. In autoMode the faces are scaled from the upright frame to
 * windowWidth x windowHeight and, for the front camera, mirrored, as the preview shows them.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.jalderix.nitro.camera.HybridFrameSpec
import com.jalderix.nitro.core.NitroModules
import com.google.mlkit.vision.common.InputImage as MlKitImage
import com.google.mlkit.vision.face.FaceDetectorOptions as MlKitOptions

@Keep
@DoNotStrip
class HybridFaceDetector(private val options: FaceDetectorOptions) : HybridFaceDetectorSpec() {
  private val detector = faceDetectorClient(options.performanceMode, options.runLandmarks, options.runContours,
    options.runClassifications, options.minFaceSize, options.trackingEnabled)

  @Keep
  @DoNotStrip
  override fun detectFaces(frame: HybridFrameSpec): Array<HybridFaceSpec> {
    val orientation = FaceDetectorOrientation.get(NitroModules.applicationContext!!).orientation
    val image = MlKitImage.fromBitmap(frame.bitmap, orientation)
    val width = image.width.toDouble()
    val height = image.height.toDouble()
    val autoMode = options.autoMode == true
    val config = FaceProcessConfig(width, height,
      if (autoMode) (options.windowWidth ?: width) / width else 1.0,
      if (autoMode) (options.windowHeight ?: height) / height else 1.0,
      options.runLandmarks == true, options.runContours == true, options.runClassifications == true,
      options.trackingEnabled == true, options.autoMode, options.cameraFacing, orientation)
    return detectFaces(detector, image, config)
  }
}

// An ML Kit client with the given settings; an unset one keeps ML Kit's default.
internal fun faceDetectorClient(performanceMode: PerformanceMode?, runLandmarks: Boolean?, runContours: Boolean?,
  runClassifications: Boolean?, minFaceSize: Double?, trackingEnabled: Boolean?): FaceDetector {
  val builder = MlKitOptions.Builder()
    .setPerformanceMode(if (performanceMode == PerformanceMode.ACCURATE) MlKitOptions.PERFORMANCE_MODE_ACCURATE
      else MlKitOptions.PERFORMANCE_MODE_FAST)
    .setLandmarkMode(if (runLandmarks == true) MlKitOptions.LANDMARK_MODE_ALL else MlKitOptions.LANDMARK_MODE_NONE)
    .setContourMode(if (runContours == true) MlKitOptions.CONTOUR_MODE_ALL else MlKitOptions.CONTOUR_MODE_NONE)
    .setClassificationMode(if (runClassifications == true) MlKitOptions.CLASSIFICATION_MODE_ALL
      else MlKitOptions.CLASSIFICATION_MODE_NONE)
  minFaceSize?.let { builder.setMinFaceSize(it.toFloat()) }
  if (trackingEnabled == true) builder.enableTracking()
  return FaceDetection.getClient(builder.build())
}

internal fun detectFaces(detector: FaceDetector, image: MlKitImage, config: FaceProcessConfig): Array<HybridFaceSpec> =
  Tasks.await(detector.process(image)).map { HybridFace(it, config) }.toTypedArray()
