// Stand-in for the camera's CameraOutput HybridObject: the camera hands each frame to its outputs.
package com.jalderix.nitro.camera

import com.jalderix.nitro.core.HybridObject

abstract class HybridCameraOutputSpec : HybridObject() {
  abstract fun onFrame(frame: HybridFrameSpec)
}
