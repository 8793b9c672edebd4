/*
 * Holds a rectangle as width, height and an x, y origin, all doubles, with equality and hashing
 * based on those four numbers.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class Bounds
  constructor (
    @Keep
    @DoNotStrip
    val width: Double,
    @Keep
    @DoNotStrip
    val height: Double,
    @Keep
    @DoNotStrip
    val x: Double,
    @Keep
    @DoNotStrip
    val y: Double
  ) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Bounds) return false
    // Objects.deepEquals on boxed doubles uses Double.equals, so NaN matches NaN while 0.0 and
    // -0.0 count as different.
    return Objects.deepEquals(width, other.width) && Objects.deepEquals(height, other.height) &&
      Objects.deepEquals(x, other.x) && Objects.deepEquals(y, other.y)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(width, height, x, y).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Keep
    @DoNotStrip
    private fun fromCpp(width: Double, height: Double, x: Double, y: Double): Bounds {
      return Bounds(width, height, x, y)
    }
  }
}
