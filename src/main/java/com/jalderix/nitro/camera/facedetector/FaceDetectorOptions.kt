/*
 * Bundles face detector settings, each nullable so a caller can leave any one of them unset.
 * Equality and hashing cover all ten fields and treat null as a distinct value. Two options
 * objects match only when every field is either null in both or equal in both.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class FaceDetectorOptions
  constructor (
    @Keep
    @DoNotStrip
    val cameraFacing: CameraPosition?,
    @Keep
    @DoNotStrip
    val autoMode: Boolean?,
    @Keep
    @DoNotStrip
    val windowWidth: Double?,
    @Keep
    @DoNotStrip
    val windowHeight: Double?,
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
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FaceDetectorOptions) return false
    // Boxed values compare with equals: enum constants by identity, and Boolean and Double by
    // value. So a windowWidth of NaN matches NaN, but 0.0 does not match -0.0.
    return Objects.deepEquals(cameraFacing, other.cameraFacing) && Objects.deepEquals(autoMode, other.autoMode) &&
      Objects.deepEquals(windowWidth, other.windowWidth) &&
      Objects.deepEquals(windowHeight, other.windowHeight) &&
      Objects.deepEquals(performanceMode, other.performanceMode) &&
      Objects.deepEquals(runLandmarks, other.runLandmarks) &&
      Objects.deepEquals(runContours, other.runContours) &&
      Objects.deepEquals(runClassifications, other.runClassifications) &&
      Objects.deepEquals(minFaceSize, other.minFaceSize) &&
      Objects.deepEquals(trackingEnabled, other.trackingEnabled)
  }

  override fun hashCode(): Int {
    // Lists the same ten fields as equals; a field hashed here but left out of equals would let
    // equal objects hash differently.
    return arrayOf<Any?>(cameraFacing, autoMode, windowWidth, windowHeight, performanceMode, runLandmarks,
      runContours, runClassifications, minFaceSize, trackingEnabled).contentDeepHashCode()
  }

  companion object {
    /**
     * Private and unused by Kotlin here; a static, kept entry point that takes the fields in
     * constructor order.
     */
    @JvmStatic
    @Keep
    @DoNotStrip
    private fun fromCpp(cameraFacing: CameraPosition?, autoMode: Boolean?, windowWidth: Double?, windowHeight: Double?, performanceMode: PerformanceMode?, runLandmarks: Boolean?, runContours: Boolean?, runClassifications: Boolean?, minFaceSize: Double?, trackingEnabled: Boolean?): FaceDetectorOptions {
      return FaceDetectorOptions(cameraFacing, autoMode, windowWidth, windowHeight, performanceMode, runLandmarks, runContours, runClassifications, minFaceSize, trackingEnabled)
    }
  }
}
