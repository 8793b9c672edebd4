/*
 * Error callback type that can be used wherever a (Throwable) -> Unit lambda is expected.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
fun interface Func_void_std__exception_ptr : (Throwable) -> Unit {

	@Keep
	@DoNotStrip
	override fun invoke(error: Throwable)
}
