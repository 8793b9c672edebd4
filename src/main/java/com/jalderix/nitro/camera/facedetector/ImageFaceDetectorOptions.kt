/*
 * Holds face-detector settings passed between C++ and Kotlin; every field is nullable, so an
 * option can be left unset as null. C++ builds instances through the static fromCpp, which passes
 * its arguments straight to the constructor in the same order, and equals and hashCode both cover
 * all six fields.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class ImageFaceDetectorOptions(
  @Keep
  @DoNotStrip
  val performanceMode: PerformanceMode?,
  @Keep
  @DoNotStrip
  val runLandmarks: Boolean?,
  @Keep
  @DoNotStrip
  val runContours: Boolean?,
  @Keep
  @DoNotStrip
  val runClassifications: Boolean?,
  @Keep
  @DoNotStrip
  val minFaceSize: Double?,
  @Keep
  @DoNotStrip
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
    @DoNotStrip
    @JvmStatic
    private fun fromCpp(performanceMode: PerformanceMode?, runLandmarks: Boolean?, runContours: Boolean?, runClassifications: Boolean?, minFaceSize: Double?, trackingEnabled: Boolean?): ImageFaceDetectorOptions {
      return ImageFaceDetectorOptions(performanceMode, runLandmarks, runContours, runClassifications, minFaceSize, trackingEnabled)
    }
  }
}
