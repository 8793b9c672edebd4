/*
 * Wraps a URI string in a value type that C++ creates through the static fromCpp and that compares
 * and hashes by that string alone.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@Keep
@DoNotStrip
data class ImageUri(
  @Keep
  @DoNotStrip
  val uri: String
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ImageUri) return false
    // Two instances are equal only when their strings have the same content.
    return Objects.deepEquals(this.uri, other.uri)
  }

  override fun hashCode(): Int {
    return arrayOf(uri).contentDeepHashCode()
  }

  companion object {
    /**
     * Called from C++
     */
    @Keep
    @DoNotStrip
    @JvmStatic
    private fun fromCpp(uri: String): ImageUri {
      return ImageUri(uri)
    }
  }
}
