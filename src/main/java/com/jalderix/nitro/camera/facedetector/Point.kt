/*
 * Holds a point as x and y doubles, with equality and hashing based on those two numbers.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class Point(
  @Keep
  @DoNotStrip
  val x: Double,
  @Keep
  @DoNotStrip
  val y: Double
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Point) return false
    return Objects.deepEquals(this.x, other.x) && Objects.deepEquals(this.y, other.y)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(x, y).contentDeepHashCode()
  }

  companion object {
    /**
     * Called from C++
     */
    @Keep
    @DoNotStrip
    @JvmStatic
    private fun fromCpp(x: Double, y: Double): Point {
      return Point(x, y)
    }
  }
}
