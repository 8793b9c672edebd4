/*
 * Keeps one shared orientation listener built from the application context on first get; stop
 * halts it and clears it, so the next get builds a fresh one.
 */
package com.jalderix.nitro.camera.facedetector

import android.content.Context

/**
 * Holds a single shared orientation listener, created lazily from the
 * application context.
 */
object FaceDetectorOrientation {
	private var instance: FaceDetectorOrientationListener? = null

	fun get(context: Context): FaceDetectorOrientationListener {
		if (instance == null) {
			instance = FaceDetectorOrientationListener(context.applicationContext)
		}
		return instance!!
	}

	fun stop() {
		instance?.stopDeviceOrientationListener()
		instance = null
	}
}
