/*
 * Declares the abstract Kotlin side of a single detected face, whose data a subclass must supply
 * through read-only properties. These are bounds, contours and landmarks, the frame width and
 * height, three head angles, optional eye-open and smiling probabilities, and an optional tracking
 * id. As with the detector specs, createCxxPart wraps the instance in a CxxPart whose initHybrid
 * is native.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.jalderix.nitro.core.HybridObject
import com.facebook.proguard.annotations.DoNotStrip

/**
 * A Kotlin class representing the Face HybridObject.
 * Implement this abstract class to create Kotlin-based instances of Face.
 */
@Keep
@DoNotStrip
@Suppress("KotlinJniMissingFunction", "PropertyName", "RedundantSuppression")
abstract class HybridFaceSpec: HybridObject() {
  override fun toString(): String {
    return "[HybridObject Face]"
  }

  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  abstract val bounds: Bounds

  @get:DoNotStrip
  @get:Keep
  abstract val contours: Contours

  /**
   * The frame size is typed as Double, not as integer pixel counts, so callers get floating-point
   * values here.
   */
  @get:DoNotStrip
  @get:Keep
  abstract val frameHeight: Double

  @get:DoNotStrip
  @get:Keep
  abstract val frameWidth: Double

  @get:DoNotStrip
  @get:Keep
  abstract val landmarks: Landmarks

  /**
   * This is nullable, so an implementation may return null instead of a probability; the same
   * holds for rightEyeOpenProbability, smilingProbability and trackingId.
   */
  @get:DoNotStrip
  @get:Keep
  abstract val leftEyeOpenProbability: Double?

  @get:DoNotStrip
  @get:Keep
  abstract val pitchAngle: Double

  @get:DoNotStrip
  @get:Keep
  abstract val rightEyeOpenProbability: Double?

  @get:DoNotStrip
  @get:Keep
  abstract val rollAngle: Double

  @get:DoNotStrip
  @get:Keep
  abstract val smilingProbability: Double?

  @get:DoNotStrip
  @get:Keep
  abstract val trackingId: Double?

  @get:DoNotStrip
  @get:Keep
  abstract val yawAngle: Double

  companion object {
    protected const val TAG = "HybridFaceSpec"
  }

  // Native counterpart of this HybridObject
  @Keep
  @DoNotStrip
  protected open class CxxPart(javaPart: HybridFaceSpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }
}
