package com.jalderix.nitro.camera.facedetector

// Parameters used when processing detected faces.
data class FaceProcessConfig(
	val width: Double,
	val height: Double,
	val scaleX: Double,
	val scaleY: Double,
	val runLandmarks: Boolean,
	val runContours: Boolean,
	val runClassifications: Boolean,
	val trackingEnabled: Boolean,
	val autoMode: Boolean? = null,
	val cameraFacing: CameraPosition? = null,
	val orientation: Int? = null
)
