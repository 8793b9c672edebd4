/*
 * Error callback type that can be used wherever a (Throwable) -> Unit lambda is expected.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import r5.a_2

@Keep
@a_2
fun interface Func_void_std__exception_ptr : (Throwable) -> Unit {

	@Keep
	@a_2
	override fun invoke(error: Throwable)
}
