/*
 * One detected face as the host sees it: an ML Kit face mapped through a FaceProcessConfig.
 * Positions and sizes are scaled by scaleX and scaleY and, for the front camera in autoMode,
 * mirrored across the frame's width. Landmarks, contours, classifications and the tracking id are
 * given only when the config asks for them, else null.
 */
package com.jalderix.nitro.camera.facedetector

import android.graphics.PointF
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceLandmark

@Keep
@DoNotStrip
class HybridFace(face: Face, private val config: FaceProcessConfig) : HybridFaceSpec() {
  /**
   * Properties are initialised in declaration order while the object is built. mirrored must stay
   * above bounds and the helpers, because they read it during construction and would see false if
   * it came later.
   */
  private val mirrored = config.autoMode == true && config.cameraFacing == CameraPosition.FRONT

  /**
   * Frame size in unscaled frame pixels, taken straight from the config.
   */
  override val frameWidth = config.width
  override val frameHeight = config.height

  override val bounds = face.boundingBox.let {
    // Mirroring flips the box about the frame's vertical centre line, so the new left edge is
    // width minus the old right edge. For example, width 480 with left 100 and right 200 gives
    // left 280, which is then multiplied by scaleX.
    val left = if (mirrored) config.width - it.right else it.left.toDouble()
    // The arguments are width, height, left and top, in that order; the box size and top are only
    // scaled, never mirrored.
    Bounds(it.width() * config.scaleX, it.height() * config.scaleY, left * config.scaleX, it.top * config.scaleY)
  }

  /**
   * Each landmark is null when landmarks were not requested or when ML Kit found none of that
   * type.
   */
  override val landmarks = Landmarks(
    landmark(face, FaceLandmark.LEFT_CHEEK), landmark(face, FaceLandmark.LEFT_EAR),
    landmark(face, FaceLandmark.LEFT_EYE), landmark(face, FaceLandmark.MOUTH_BOTTOM),
    landmark(face, FaceLandmark.MOUTH_LEFT), landmark(face, FaceLandmark.MOUTH_RIGHT),
    landmark(face, FaceLandmark.NOSE_BASE), landmark(face, FaceLandmark.RIGHT_CHEEK),
    landmark(face, FaceLandmark.RIGHT_EAR), landmark(face, FaceLandmark.RIGHT_EYE)
  )

  /**
   * Contour points go through point(), so they get the same mirroring and scaling as the bounds; a
   * contour is null when contours are off or missing.
   */
  override val contours = Contours(
    contour(face, FaceContour.FACE), contour(face, FaceContour.LEFT_EYEBROW_TOP),
    contour(face, FaceContour.LEFT_EYEBROW_BOTTOM), contour(face, FaceContour.RIGHT_EYEBROW_TOP),
    contour(face, FaceContour.RIGHT_EYEBROW_BOTTOM), contour(face, FaceContour.LEFT_EYE),
    contour(face, FaceContour.RIGHT_EYE), contour(face, FaceContour.UPPER_LIP_TOP),
    contour(face, FaceContour.UPPER_LIP_BOTTOM), contour(face, FaceContour.LOWER_LIP_TOP),
    contour(face, FaceContour.LOWER_LIP_BOTTOM), contour(face, FaceContour.NOSE_BRIDGE),
    contour(face, FaceContour.NOSE_BOTTOM), contour(face, FaceContour.LEFT_CHEEK),
    contour(face, FaceContour.RIGHT_CHEEK)
  )

  /**
   * A probability is null when classification is off, and also when ML Kit returned null for it.
   */
  override val leftEyeOpenProbability = classified(face.leftEyeOpenProbability)
  override val rightEyeOpenProbability = classified(face.rightEyeOpenProbability)
  override val smilingProbability = classified(face.smilingProbability)

  /**
   * The head angles are copied as given, neither scaled nor mirrored, even when the frame is
   * mirrored.
   */
  override val pitchAngle = face.headEulerAngleX.toDouble()
  override val yawAngle = face.headEulerAngleY.toDouble()
  override val rollAngle = face.headEulerAngleZ.toDouble()

  /**
   * ML Kit's Int id becomes a Double; it is null when tracking is off or no id was assigned.
   */
  override val trackingId = if (config.trackingEnabled) face.trackingId?.toDouble() else null

  private fun point(p: PointF): Point {
    // When mirrored, x becomes width minus x; for example, width 480 and x 120 give 360. y is only
    // scaled.
    val x = if (mirrored) config.width - p.x else p.x.toDouble()
    return Point(x * config.scaleX, p.y * config.scaleY)
  }

  private fun landmark(face: Face, type: Int): Point? =
    if (config.runLandmarks) face.getLandmark(type)?.position?.let(::point) else null

  private fun contour(face: Face, type: Int): Array<Point>? =
    if (config.runContours) face.getContour(type)?.points?.map(::point)?.toTypedArray() else null

  private fun classified(probability: Float?): Double? =
    if (config.runClassifications) probability?.toDouble() else null
}
