/*
 * Carries the face detector's output settings: two callbacks plus eleven optional values that may
 * each be null. Native code builds an instance through fromCpp, passing callbacks already in
 * interface form. Kotlin callers can use the secondary constructor with plain lambdas, which it
 * wraps first. equals and hashCode cover the same thirteen fields, so equal instances hash alike.
 */
package com.jalderix.nitro.camera.facedetector

import androidx.annotation.Keep
import java.util.Objects
import com.facebook.proguard.annotations.DoNotStrip

@Keep
@DoNotStrip
data class FaceDetectorOutputOptions(
	@Keep @DoNotStrip val outputResolution: FaceDetectorOutputResolution?,
	@Keep @DoNotStrip val onFacesDetected: Func_void_std__vector_std__shared_ptr_HybridFaceSpec__,
	@Keep @DoNotStrip val onError: Func_void_std__exception_ptr,
	@Keep @DoNotStrip val cameraFacing: CameraPosition?,
	@Keep @DoNotStrip val autoMode: Boolean?,
	@Keep @DoNotStrip val windowWidth: Double?,
	@Keep @DoNotStrip val windowHeight: Double?,
	@Keep @DoNotStrip val performanceMode: PerformanceMode?,
	@Keep @DoNotStrip val runLandmarks: Boolean?,
	@Keep @DoNotStrip val runContours: Boolean?,
	@Keep @DoNotStrip val runClassifications: Boolean?,
	@Keep @DoNotStrip val minFaceSize: Double?,
	@Keep @DoNotStrip val trackingEnabled: Boolean?
) {
	/**
	 * Takes plain Kotlin lambdas and hands them to the ..._java wrapper constructors, so the
	 * primary constructor always receives the callback interface types. All other values are
	 * forwarded unchanged and in the same order.
	 */
	constructor(
		outputResolution: FaceDetectorOutputResolution?,
		onFacesDetected: (Array<HybridFaceSpec>) -> Unit,
		onError: (Throwable) -> Unit,
		cameraFacing: CameraPosition?,
		autoMode: Boolean?,
		windowWidth: Double?,
		windowHeight: Double?,
		performanceMode: PerformanceMode?,
		runLandmarks: Boolean?,
		runContours: Boolean?,
		runClassifications: Boolean?,
		minFaceSize: Double?,
		trackingEnabled: Boolean?
	) : this(
		outputResolution,
		Func_void_std__vector_std__shared_ptr_HybridFaceSpec___java(onFacesDetected),
		Func_void_std__exception_ptr_java(onError),
		cameraFacing,
		autoMode,
		windowWidth,
		windowHeight,
		performanceMode,
		runLandmarks,
		runContours,
		runClassifications,
		minFaceSize,
		trackingEnabled
	)

	/**
	 * Compares field by field and stops at the first mismatch. None of the fields is an array, so
	 * Objects.deepEquals acts as a null-aware equals here: two null settings match, and null never
	 * matches a set value. The callbacks count as equal only if their own equals says so.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is FaceDetectorOutputOptions) {
			return false
		}
		return Objects.deepEquals(outputResolution, other.outputResolution)
			&& Objects.deepEquals(onFacesDetected, other.onFacesDetected)
			&& Objects.deepEquals(onError, other.onError)
			&& Objects.deepEquals(cameraFacing, other.cameraFacing)
			&& Objects.deepEquals(autoMode, other.autoMode)
			&& Objects.deepEquals(windowWidth, other.windowWidth)
			&& Objects.deepEquals(windowHeight, other.windowHeight)
			&& Objects.deepEquals(performanceMode, other.performanceMode)
			&& Objects.deepEquals(runLandmarks, other.runLandmarks)
			&& Objects.deepEquals(runContours, other.runContours)
			&& Objects.deepEquals(runClassifications, other.runClassifications)
			&& Objects.deepEquals(minFaceSize, other.minFaceSize)
			&& Objects.deepEquals(trackingEnabled, other.trackingEnabled)
	}

	/**
	 * Hashes the same thirteen fields in the same order that equals compares them, which keeps
	 * hashCode consistent with equals. Null entries are allowed in the array.
	 */
	override fun hashCode(): Int {
		return arrayOf<Any?>(
			outputResolution,
			onFacesDetected,
			onError,
			cameraFacing,
			autoMode,
			windowWidth,
			windowHeight,
			performanceMode,
			runLandmarks,
			runContours,
			runClassifications,
			minFaceSize,
			trackingEnabled
		).contentDeepHashCode()
	}

	companion object {
		// Called from native code to build the options.
		@JvmStatic
		@Keep
		@DoNotStrip
		private fun fromCpp(
			outputResolution: FaceDetectorOutputResolution?,
			onFacesDetected: Func_void_std__vector_std__shared_ptr_HybridFaceSpec__,
			onError: Func_void_std__exception_ptr,
			cameraFacing: CameraPosition?,
			autoMode: Boolean?,
			windowWidth: Double?,
			windowHeight: Double?,
			performanceMode: PerformanceMode?,
			runLandmarks: Boolean?,
			runContours: Boolean?,
			runClassifications: Boolean?,
			minFaceSize: Double?,
			trackingEnabled: Boolean?
		): FaceDetectorOutputOptions {
			// Passes the callback objects straight through without wrapping, unlike the secondary
			// constructor.
			return FaceDetectorOutputOptions(
				outputResolution,
				onFacesDetected,
				onError,
				cameraFacing,
				autoMode,
				windowWidth,
				windowHeight,
				performanceMode,
				runLandmarks,
				runContours,
				runClassifications,
				minFaceSize,
				trackingEnabled
			)
		}
	}
}
