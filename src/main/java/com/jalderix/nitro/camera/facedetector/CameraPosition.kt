/*
 * Lists camera positions, each carrying a fixed integer from 0 to 3 in declaration order.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
enum class CameraPosition(@Keep @DoNotStrip val value: Int) {
  FRONT(0),
  BACK(1),
  EXTERNAL(2),
  UNSPECIFIED(3);

  companion object
}
