/*
 * Follows the device's orientation through its sensor and keeps it as the clockwise rotation (0,
 * 90, 180 or 270 degrees) that turns a camera frame upright; 0 until the sensor reports.
 */
package com.jalderix.nitro.camera.facedetector

import android.content.Context
import android.view.OrientationEventListener

class FaceDetectorOrientationListener(context: Context) : OrientationEventListener(context) {
	@Volatile
	var orientation = 0
		private set

	init {
		enable()
	}

	override fun onOrientationChanged(degrees: Int) {
		if (degrees == ORIENTATION_UNKNOWN) return
		orientation = (degrees + 45) / 90 % 4 * 90
	}

	fun stopDeviceOrientationListener() {
		disable()
	}
}
