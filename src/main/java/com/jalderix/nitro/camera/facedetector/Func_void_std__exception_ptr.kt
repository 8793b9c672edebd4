/*
 * Error callback type that can be used wherever a (Throwable) -> Unit lambda is expected.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import annotations.KeepAnnotation

@Keep
@KeepAnnotation
fun interface Func_void_std__exception_ptr : (Throwable) -> Unit {

	@Keep
	@KeepAnnotation
	override fun invoke(error: Throwable)
}
