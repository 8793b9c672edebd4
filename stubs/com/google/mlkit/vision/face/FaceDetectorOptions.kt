// Stand-in for ML Kit's face detector settings (com.google.mlkit.vision.face; not served).
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
  val performanceMode: Int,
  val landmarkMode: Int,
  val contourMode: Int,
  val classificationMode: Int,
  val minFaceSize: Float,
  val isTrackingEnabled: Boolean
) {
  class Builder {
    private var performanceMode = PERFORMANCE_MODE_FAST
    private var landmarkMode = LANDMARK_MODE_NONE
    private var contourMode = CONTOUR_MODE_NONE
    private var classificationMode = CLASSIFICATION_MODE_NONE
    private var minFaceSize = 0.1f
    private var trackingEnabled = false

    fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
    fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
    /**
     * The contour mode is stored but the detector never reads it, so CONTOUR_MODE_ALL has no
     * effect here, unlike in ML Kit.
     */
    fun setContourMode(mode: Int) = apply { contourMode = mode }
    fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
    // The smallest face to look for, as its width over the image's width.
    fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
    fun enableTracking() = apply { trackingEnabled = true }

    fun build() = FaceDetectorOptions(performanceMode, landmarkMode, contourMode, classificationMode, minFaceSize, trackingEnabled)
  }

  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val PERFORMANCE_MODE_ACCURATE = 2
    const val LANDMARK_MODE_NONE = 1
    const val LANDMARK_MODE_ALL = 2
    const val CONTOUR_MODE_NONE = 1
    const val CONTOUR_MODE_ALL = 2
    const val CLASSIFICATION_MODE_NONE = 1
    const val CLASSIFICATION_MODE_ALL = 2
  }
}
