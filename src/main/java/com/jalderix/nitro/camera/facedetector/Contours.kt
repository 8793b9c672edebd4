/*
 * Groups fifteen optional point arrays, one per named face contour, into one value, and any of the
 * arrays may be null on its own. A data class's default equals and hashCode would compare arrays
 * by reference. Both are overridden here to compare contents, so equal instances stay equal inside
 * hash-based collections.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class Contours
  constructor (
    @Keep
    @DoNotStrip
    val FACE: Array<Point>?,
    @Keep
    @DoNotStrip
    val LEFT_EYEBROW_TOP: Array<Point>?,
    @Keep
    @DoNotStrip
    val LEFT_EYEBROW_BOTTOM: Array<Point>?,
    @Keep
    @DoNotStrip
    val RIGHT_EYEBROW_TOP: Array<Point>?,
    @Keep
    @DoNotStrip
    val RIGHT_EYEBROW_BOTTOM: Array<Point>?,
    @Keep
    @DoNotStrip
    val LEFT_EYE: Array<Point>?,
    @Keep
    @DoNotStrip
    val RIGHT_EYE: Array<Point>?,
    @Keep
    @DoNotStrip
    val UPPER_LIP_TOP: Array<Point>?,
    @Keep
    @DoNotStrip
    val UPPER_LIP_BOTTOM: Array<Point>?,
    @Keep
    @DoNotStrip
    val LOWER_LIP_TOP: Array<Point>?,
    @Keep
    @DoNotStrip
    val LOWER_LIP_BOTTOM: Array<Point>?,
    @Keep
    @DoNotStrip
    val NOSE_BRIDGE: Array<Point>?,
    @Keep
    @DoNotStrip
    val NOSE_BOTTOM: Array<Point>?,
    @Keep
    @DoNotStrip
    val LEFT_CHEEK: Array<Point>?,
    @Keep
    @DoNotStrip
    val RIGHT_CHEEK: Array<Point>?
  ) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Contours) return false
    // deepEquals returns true for two nulls and false for a null against an empty array. For two
    // arrays it checks the lengths, then compares each pair of Points with equals, so two Contours
    // built from separate but matching arrays are equal.
    return Objects.deepEquals(FACE, other.FACE) &&
      Objects.deepEquals(LEFT_EYEBROW_TOP, other.LEFT_EYEBROW_TOP) &&
      Objects.deepEquals(LEFT_EYEBROW_BOTTOM, other.LEFT_EYEBROW_BOTTOM) &&
      Objects.deepEquals(RIGHT_EYEBROW_TOP, other.RIGHT_EYEBROW_TOP) &&
      Objects.deepEquals(RIGHT_EYEBROW_BOTTOM, other.RIGHT_EYEBROW_BOTTOM) &&
      Objects.deepEquals(LEFT_EYE, other.LEFT_EYE) && Objects.deepEquals(RIGHT_EYE, other.RIGHT_EYE) &&
      Objects.deepEquals(UPPER_LIP_TOP, other.UPPER_LIP_TOP) &&
      Objects.deepEquals(UPPER_LIP_BOTTOM, other.UPPER_LIP_BOTTOM) &&
      Objects.deepEquals(LOWER_LIP_TOP, other.LOWER_LIP_TOP) &&
      Objects.deepEquals(LOWER_LIP_BOTTOM, other.LOWER_LIP_BOTTOM) &&
      Objects.deepEquals(NOSE_BRIDGE, other.NOSE_BRIDGE) &&
      Objects.deepEquals(NOSE_BOTTOM, other.NOSE_BOTTOM) &&
      Objects.deepEquals(LEFT_CHEEK, other.LEFT_CHEEK) &&
      Objects.deepEquals(RIGHT_CHEEK, other.RIGHT_CHEEK)
  }

  override fun hashCode(): Int {
    // The fields are listed in the same order as in equals. contentDeepHashCode goes into each
    // array, so the hash follows the array's elements, and a null field hashes as zero.
    return arrayOf<Any?>(FACE, LEFT_EYEBROW_TOP, LEFT_EYEBROW_BOTTOM, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_BOTTOM,
      LEFT_EYE, RIGHT_EYE, UPPER_LIP_TOP, UPPER_LIP_BOTTOM, LOWER_LIP_TOP, LOWER_LIP_BOTTOM, NOSE_BRIDGE,
      NOSE_BOTTOM, LEFT_CHEEK, RIGHT_CHEEK).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Keep
    @DoNotStrip
    private fun fromCpp(points: Array<Point>?, points1: Array<Point>?, points2: Array<Point>?, points3: Array<Point>?, points4: Array<Point>?, points5: Array<Point>?, points6: Array<Point>?, points7: Array<Point>?, points8: Array<Point>?, points9: Array<Point>?, points10: Array<Point>?, points11: Array<Point>?, points12: Array<Point>?, points13: Array<Point>?, points14: Array<Point>?): Contours {
      return Contours(points, points1, points2, points3, points4, points5, points6, points7, points8, points9, points10, points11, points12, points13, points14)
    }
  }
}
