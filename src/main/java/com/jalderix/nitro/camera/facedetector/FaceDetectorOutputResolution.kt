/*
 * Lists the two output resolution choices, each with a fixed integer code.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import r5.a_2

@Keep
@a_2
enum class FaceDetectorOutputResolution(@Keep @a_2 val value: Int) {

	PREVIEW(0),
	FULL(1);

	companion object
}
