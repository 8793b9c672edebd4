/*
 * Holds face-detector settings passed between C++ and Kotlin; every field is nullable, so an
 * option can be left unset as null. C++ builds instances through the static fromCpp, which passes
 * its arguments straight to the constructor in the same order, and equals and hashCode both cover
 * all six fields.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import annotations.KeepAnnotation
import java.util.Objects

@Keep
@KeepAnnotation
data class ImageFaceDetectorOptions(
  @Keep
  @KeepAnnotation
  val performanceMode: PerformanceMode?,
  @Keep
  @KeepAnnotation
  val runLandmarks: Boolean?,
  @Keep
  @KeepAnnotation
  val runContours: Boolean?,
  @Keep
  @KeepAnnotation
  val runClassifications: Boolean?,
  @Keep
  @KeepAnnotation
  val minFaceSize: Double?,
  @Keep
  @KeepAnnotation
  val trackingEnabled: Boolean?
) {
  /**
   * Each field is compared with Objects.deepEquals, so two null fields count as equal and a null
   * field never equals a non-null one.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ImageFaceDetectorOptions) return false
    return Objects.deepEquals(this.performanceMode, other.performanceMode) &&
      Objects.deepEquals(this.runLandmarks, other.runLandmarks) &&
      Objects.deepEquals(this.runContours, other.runContours) &&
      Objects.deepEquals(this.runClassifications, other.runClassifications) &&
      Objects.deepEquals(this.minFaceSize, other.minFaceSize) &&
      Objects.deepEquals(this.trackingEnabled, other.trackingEnabled)
  }

  override fun hashCode(): Int {
    // Hashes the same six fields that equals compares, so options that are equal always give equal
    // hashes.
    return arrayOf(performanceMode, runLandmarks, runContours, runClassifications, minFaceSize, trackingEnabled).contentDeepHashCode()
  }

  companion object {
    /**
     * Called from C++
     */
    @Keep
    @KeepAnnotation
    @JvmStatic
    private fun fromCpp(performanceMode: PerformanceMode?, runLandmarks: Boolean?, runContours: Boolean?, runClassifications: Boolean?, minFaceSize: Double?, trackingEnabled: Boolean?): ImageFaceDetectorOptions {
      return ImageFaceDetectorOptions(performanceMode, runLandmarks, runContours, runClassifications, minFaceSize, trackingEnabled)
    }
  }
}
