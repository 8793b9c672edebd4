/*
 * Holds positions for ten named facial landmarks as nullable Point values, where null means no
 * point was given for that landmark. C++ constructs instances through the static fromCpp, which
 * passes the ten points to the constructor in the same order they arrive, so the native side must
 * keep that order. equals and hashCode both cover all ten fields.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class Landmarks(
  @Keep
  @DoNotStrip
  val LEFT_CHEEK: Point?,
  @Keep
  @DoNotStrip
  val LEFT_EAR: Point?,
  @Keep
  @DoNotStrip
  val LEFT_EYE: Point?,
  @Keep
  @DoNotStrip
  val MOUTH_BOTTOM: Point?,
  @Keep
  @DoNotStrip
  val MOUTH_LEFT: Point?,
  @Keep
  @DoNotStrip
  val MOUTH_RIGHT: Point?,
  @Keep
  @DoNotStrip
  val NOSE_BASE: Point?,
  @Keep
  @DoNotStrip
  val RIGHT_CHEEK: Point?,
  @Keep
  @DoNotStrip
  val RIGHT_EAR: Point?,
  @Keep
  @DoNotStrip
  val RIGHT_EYE: Point?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Landmarks) return false
    // Objects.deepEquals treats two nulls as equal, so two faces missing the same landmarks can
    // still be equal, and Point's own equals decides the non-null fields.
    return Objects.deepEquals(this.LEFT_CHEEK, other.LEFT_CHEEK) &&
      Objects.deepEquals(this.LEFT_EAR, other.LEFT_EAR) &&
      Objects.deepEquals(this.LEFT_EYE, other.LEFT_EYE) &&
      Objects.deepEquals(this.MOUTH_BOTTOM, other.MOUTH_BOTTOM) &&
      Objects.deepEquals(this.MOUTH_LEFT, other.MOUTH_LEFT) &&
      Objects.deepEquals(this.MOUTH_RIGHT, other.MOUTH_RIGHT) &&
      Objects.deepEquals(this.NOSE_BASE, other.NOSE_BASE) &&
      Objects.deepEquals(this.RIGHT_CHEEK, other.RIGHT_CHEEK) &&
      Objects.deepEquals(this.RIGHT_EAR, other.RIGHT_EAR) &&
      Objects.deepEquals(this.RIGHT_EYE, other.RIGHT_EYE)
  }

  override fun hashCode(): Int {
    // This array lists the same ten fields that equals compares, which keeps hashes equal for
    // equal landmark sets; a new field needs adding in both places.
    return arrayOf(LEFT_CHEEK, LEFT_EAR, LEFT_EYE, MOUTH_BOTTOM, MOUTH_LEFT, MOUTH_RIGHT, NOSE_BASE, RIGHT_CHEEK, RIGHT_EAR, RIGHT_EYE).contentDeepHashCode()
  }

  companion object {
    /**
     * Called from C++
     */
    @Keep
    @DoNotStrip
    @JvmStatic
    private fun fromCpp(LEFT_CHEEK: Point?, LEFT_EAR: Point?, LEFT_EYE: Point?, MOUTH_BOTTOM: Point?, MOUTH_LEFT: Point?, MOUTH_RIGHT: Point?, NOSE_BASE: Point?, RIGHT_CHEEK: Point?, RIGHT_EAR: Point?, RIGHT_EYE: Point?): Landmarks {
      return Landmarks(LEFT_CHEEK, LEFT_EAR, LEFT_EYE, MOUTH_BOTTOM, MOUTH_LEFT, MOUTH_RIGHT, NOSE_BASE, RIGHT_CHEEK, RIGHT_EAR, RIGHT_EYE)
    }
  }
}
