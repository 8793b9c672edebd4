/*
 * Loads the native face-detector library at most once per process and keeps the result of a
 * successful load in a static flag, so later calls return at once.
 */
package com.jalderix.nitro.camera.facedetector

import android.util.Log

class VisionCameraFaceDetectorOnLoad {
  companion object {
    private const val TAG = "VisionCameraFaceDetectorOnLoad"
    private var didLoad = false
    /**
     * Loads the native VisionCameraFaceDetector library.
     * This method is idempotent and can be called more than once.
     */
    @JvmStatic
    fun initializeNative() {
      if (didLoad) return
      try {
        Log.i(TAG, "Loading VisionCameraFaceDetector C++ library...")
        System.loadLibrary("VisionCameraFaceDetector")
        Log.i(TAG, "Successfully loaded VisionCameraFaceDetector C++ library!")
        // Set only after loadLibrary returns, so a failed attempt leaves it false and the next
        // call tries to load again.
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load VisionCameraFaceDetector C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // After logging, the error is rethrown, so the caller still sees the load failure.
        throw e
      }
    }
  }
}
