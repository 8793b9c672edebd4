/*
 * Lists detector speed modes, each with a fixed integer value: FAST is 0 and ACCURATE is 1.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
enum class PerformanceMode(@Keep @KeepAnnotation val value: Int) {
  FAST(0),
  ACCURATE(1);

  companion object
}
