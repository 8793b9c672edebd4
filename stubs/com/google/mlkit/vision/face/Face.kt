// Stand-in for ML Kit's detected face, landmark and contour (com.google.mlkit.vision.face; not
// served). Positions are in the upright image. The OpenCV cascades behind FaceDetector find
// upright frontal faces and eyes but measure no head pose and trace no contours: the head angles
// stay 0 and getContour gives null; of the landmarks only the eyes are found.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect

class Face internal constructor(
  val boundingBox: Rect,
  val trackingId: Int?,
  val leftEyeOpenProbability: Float?,
  val rightEyeOpenProbability: Float?,
  val smilingProbability: Float?,
  private val landmarks: Map<Int, FaceLandmark>
) {
  val headEulerAngleX = 0f
  val headEulerAngleY = 0f
  val headEulerAngleZ = 0f

  fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks[landmarkType]

  fun getContour(contourType: Int): FaceContour? = null
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
  companion object {
    const val MOUTH_BOTTOM = 0
    const val LEFT_CHEEK = 1
    const val LEFT_EAR = 2
    const val LEFT_EYE = 3
    const val MOUTH_LEFT = 4
    const val NOSE_BASE = 5
    const val RIGHT_CHEEK = 6
    const val RIGHT_EAR = 7
    const val RIGHT_EYE = 8
    const val MOUTH_RIGHT = 9
  }
}

class FaceContour(val faceContourType: Int, val points: List<PointF>) {
  companion object {
    const val FACE = 1
    const val LEFT_EYEBROW_TOP = 2
    const val LEFT_EYEBROW_BOTTOM = 3
    const val RIGHT_EYEBROW_TOP = 4
    const val RIGHT_EYEBROW_BOTTOM = 5
    const val LEFT_EYE = 6
    const val RIGHT_EYE = 7
    const val UPPER_LIP_TOP = 8
    const val UPPER_LIP_BOTTOM = 9
    const val LOWER_LIP_TOP = 10
    const val LOWER_LIP_BOTTOM = 11
    const val NOSE_BRIDGE = 12
    const val NOSE_BOTTOM = 13
    const val LEFT_CHEEK = 14
    const val RIGHT_CHEEK = 15
  }
}
