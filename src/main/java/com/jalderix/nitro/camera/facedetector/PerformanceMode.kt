/*
 * Lists detector speed modes, each with a fixed integer value: FAST is 0 and ACCURATE is 1.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
enum class PerformanceMode(@Keep @DoNotStrip val value: Int) {
  FAST(0),
  ACCURATE(1);

  companion object
}
