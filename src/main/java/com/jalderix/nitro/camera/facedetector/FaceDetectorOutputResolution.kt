/*
 * Lists the two output resolution choices, each with a fixed integer code.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
enum class FaceDetectorOutputResolution(@Keep @KeepAnnotation val value: Int) {

	PREVIEW(0),
	FULL(1);

	companion object
}
