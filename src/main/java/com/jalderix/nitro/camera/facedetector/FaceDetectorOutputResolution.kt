/*
 * Lists the two output resolution choices, each with a fixed integer code.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
enum class FaceDetectorOutputResolution(@Keep @DoNotStrip val value: Int) {

	PREVIEW(0),
	FULL(1);

	companion object
}
