/*
 * Runs the face detector's three entry points under Robolectric with native graphics: a frame
 * detector, a camera output that reports through callbacks, and a still-image detector. The image
 * detector is given a path, a file URI and a URI to a missing file. Two photos copied from test
 * resources to temp files serve as input, one with a face and one without. The native half is
 * loaded and NitroModules.applicationContext is set first, because the detectors read that context
 * with a non-null assertion.
 */
package com.jalderix.nitro.camera.facedetector

import android.graphics.BitmapFactory
import com.jalderix.nitro.camera.HybridFrameSpec
import com.jalderix.nitro.core.NitroModules
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Plays the Nitro/camera host: loads the native half, builds both factories, and hands them a
 * photograph with a face (NASA's portrait of Eileen Collins, from scikit-image's sample data) and
 * one with none, as camera frames and as images.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceDetectorExample {
  @Test
  fun run() {
    VisionCameraFaceDetectorOnLoad.initializeNative()
    NitroModules.applicationContext = RuntimeEnvironment.getApplication()
    val photo = copy("astronaut.jpg")
    val noFace = copy("coffee.jpg")

    // The arguments in order: back camera, autoMode false, no window size, accurate mode,
    // landmarks on, contours off, classifications on, minFaceSize 0.15, tracking on. With autoMode
    // false, faces keep the frame's own pixels.
    val options = FaceDetectorOptions(CameraPosition.BACK, false, null, null, PerformanceMode.ACCURATE,
      true, false, true, 0.15, true)
    val detector = HybridFaceDetectorFactory().createFaceDetector(options)
    println("frame: ${describe(detector.detectFaces(frame(photo)))}")
    println("frame with no face: ${describe(detector.detectFaces(frame(noFace)))}")

    // onFrame returns nothing, so the detected faces, or the exception, come back only through the
    // two lambdas.
    val output = HybridFaceDetectorFactory().createFaceDetectorOutput(FaceDetectorOutputOptions(null,
      { println("camera output: ${describe(it)}") }, { println("camera output error: $it") },
      CameraPosition.FRONT, true, 400.0, 400.0, PerformanceMode.FAST, false, false, false, null, null))
    output.onFrame(frame(photo))

    val images = HybridImageFaceDetectorFactory().createImageFaceDetector(
      ImageFaceDetectorOptions(PerformanceMode.ACCURATE, false, false, false, null, false))
    // A plain path has no URI scheme, so the image detector wraps it as a file URI before reading
    // it.
    println("image path: ${describe(images.detectFaces(InputImage.create(photo.path)))}")
    println("ImageUri: ${describe(images.detectFaces(InputImage.create(ImageUri(photo.toURI().toString()))))}")
    try {
      // Reading the missing file throws, and the exception is caught and printed.
      images.detectFaces(InputImage.create(ImageUri("file:///nowhere/none.jpg")))
    } catch (e: Exception) {
      println("bad URI: $e")
    }
  }

  private fun copy(name: String): File {
    // createTempFile uses name as the suffix, so the file keeps its .jpg extension.
    val file = File.createTempFile("face", name)
    // The resource must exist under /faces, or the non-null assertion fails the test.
    javaClass.getResourceAsStream("/faces/$name")!!.use { input -> file.outputStream().use(input::copyTo) }
    return file
  }

  private fun frame(file: File) = HybridFrameSpec(BitmapFactory.decodeFile(file.path))

  /**
   * Each printed field is null when the detector was not asked for it or ML Kit gave no value.
   */
  private fun describe(faces: Array<HybridFaceSpec>) = if (faces.isEmpty()) "no faces" else faces.joinToString {
    "bounds=${it.bounds} leftEye=${it.landmarks.LEFT_EYE} smiling=${it.smilingProbability} trackingId=${it.trackingId}"
  }
}
