/*
 * Runs the camera face detectors under Robolectric with native graphics, so that real JPEG
 * resources from /faces on the test classpath are decoded and searched. Each test builds a fresh
 * detector from the factories and checks what it reports: frame and image detection, the callbacks
 * of a frame output, scaling and mirroring into a window, option switches, and turning by device
 * orientation. setUp hands the Robolectric application to NitroModules before any detector is
 * built. tearDown stops FaceDetectorOrientation after each test, because the orientation test
 * leaves its listener at a quarter turn.
 */
package com.jalderix.nitro.camera.facedetector

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.OrientationEventListener
import com.jalderix.nitro.camera.HybridFrameSpec
import com.jalderix.nitro.core.NitroModules
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceDetectorTest {
  private val app = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    NitroModules.applicationContext = app
  }

  @After
  fun tearDown() {
    FaceDetectorOrientation.stop()
  }

  /**
   * The `!!` makes a test fail at once with a NullPointerException if a named image is missing
   * under /faces.
   */
  private fun resource(name: String) = javaClass.getResourceAsStream("/faces/$name")!!

  private fun bitmap(name: String) = resource(name).use(BitmapFactory::decodeStream)

  private fun frame(name: String = "astronaut.jpg") = HybridFrameSpec(bitmap(name))

  /**
   * The resource name becomes the temp file's suffix, so the extension is kept, as in
   * face123astronaut.jpg.
   */
  private fun file(name: String) = File.createTempFile("face", name).apply {
    deleteOnExit()
    resource(name).use { input -> outputStream().use(input::copyTo) }
  }

  /**
   * Builds a new detector on every call. Options the caller leaves null are passed to the detector
   * as null, and the two positional nulls are options this helper never sets.
   */
  private fun detect(cameraFacing: CameraPosition? = null, autoMode: Boolean? = null, windowWidth: Double? = null,
    windowHeight: Double? = null, landmarks: Boolean? = null, classifications: Boolean? = null,
    minFaceSize: Double? = null, tracking: Boolean? = null, frame: HybridFrameSpec = frame()) =
    HybridFaceDetectorFactory().createFaceDetector(FaceDetectorOptions(cameraFacing, autoMode, windowWidth,
      windowHeight, null, landmarks, null, classifications, minFaceSize, tracking)).detectFaces(frame)

  @Test
  fun frameDetectorFindsTheFaceAndNoneWhereThereIsNone() {
    // single() fails on zero faces or on more than one. The bounds are checked against ranges
    // rather than exact values, and a frame width of 240 is expected.
    val face = detect().single()
    assertEquals(240.0, face.frameWidth, 0.0)
    assertTrue(face.bounds.toString(), face.bounds.x in 40.0..110.0 && face.bounds.width in 60.0..150.0)
    assertEquals(0, detect(frame = frame("coffee.jpg")).size)
  }

  @Test
  fun outputReportsEachFrameToOnFacesDetectedAndFailuresToOnError() {
    val found = mutableListOf<Array<HybridFaceSpec>>()
    val errors = mutableListOf<Throwable>()
    // Of the positional arguments, the second collects each frame's faces and the third collects
    // the failures, as the test name describes.
    val output = HybridFaceDetectorFactory().createFaceDetectorOutput(FaceDetectorOutputOptions(null,
      { found += it }, { errors += it }, null, null, null, null, null, null, null, null, null, null))
    output.onFrame(frame())
    output.onFrame(frame("coffee.jpg"))
    assertEquals(listOf(1, 0), found.map { it.size })

    // A recycled bitmap cannot be read. The test expects no third result and one error whose cause
    // is an IllegalStateException.
    output.onFrame(frame().apply { bitmap.recycle() })
    assertEquals(2, found.size)
    assertTrue(errors.single().cause is IllegalStateException)
  }

  @Test
  fun imageDetectorReadsEachInputImageCase() {
    val images = HybridImageFaceDetectorFactory().createImageFaceDetector(
      ImageFaceDetectorOptions(null, null, null, null, null, null))
    val photo = file("astronaut.jpg")
    // The same file, read by plain path, by file: URI string and by ImageUri, must give identical
    // bounds.
    val byPath = images.detectFaces(InputImage.create(photo.path)).single().bounds
    assertEquals(byPath, images.detectFaces(InputImage.create(photo.toURI().toString())).single().bounds)
    assertEquals(byPath, images.detectFaces(InputImage.create(ImageUri(photo.toURI().toString()))).single().bounds)
    assertTrue(InputImage.create(photo.path).isType<String>())
    assertFalse(InputImage.create(photo.path).isType<Double>())
    assertNull(InputImage.create(0.0).asType<ImageUri>())

    val resource = android.R.drawable.ic_dialog_alert
    // A drawable id passed as a Double is read as a resource and has no face, while 0.0 is
    // expected to raise an IOException.
    assertEquals(0, images.detectFaces(InputImage.create(resource.toDouble())).size)
    assertThrows(IOException::class.java) { images.detectFaces(InputImage.create(0.0)) }
    assertThrows(FileNotFoundException::class.java) {
      images.detectFaces(InputImage.create(ImageUri("file:///nowhere/none.jpg")))
    }
  }

  @Test
  fun nativeLibraryLoadsOnceAndAgain() {
    // Loading the native library twice must not throw.
    VisionCameraFaceDetectorOnLoad.initializeNative()
    VisionCameraFaceDetectorOnLoad.initializeNative()
  }

  @Test
  fun autoModeScalesToTheWindowAndMirrorsOnlyTheFrontCamera() {
    val plain = detect(landmarks = true).single()
    val eye = plain.landmarks.LEFT_EYE!!
    // With a 480x360 window the x scale is 2 and the y scale is 1.5. On the front camera, x is
    // also mirrored within the frame width of 240. For example, a face at x=50 with width 100 is
    // expected at (240-50-100)*2 = 180.
    val front = detect(CameraPosition.FRONT, true, 480.0, 360.0, landmarks = true).single()
    assertEquals(plain.bounds.width * 2, front.bounds.width, 1e-9)
    assertEquals(plain.bounds.height * 1.5, front.bounds.height, 1e-9)
    assertEquals((240 - plain.bounds.x - plain.bounds.width) * 2, front.bounds.x, 1e-9)
    assertEquals(plain.bounds.y * 1.5, front.bounds.y, 1e-9)
    assertEquals((240 - eye.x) * 2, front.landmarks.LEFT_EYE!!.x, 1e-9)

    val back = detect(CameraPosition.BACK, true, 480.0, 360.0).single()
    assertEquals(plain.bounds.x * 2, back.bounds.x, 1e-9)
    // With autoMode false, the bounds stay in frame coordinates even when a window size and the
    // front camera are given.
    assertEquals(plain.bounds, detect(CameraPosition.FRONT, false, 480.0, 360.0).single().bounds)
  }

  @Test
  fun optionsTurnTheDetectorsSettingsOnAndOff() {
    val off = detect().single()
    assertNull(off.landmarks.LEFT_EYE)
    assertNull(off.smilingProbability)
    assertNull(off.trackingId)
    assertNull(off.contours.FACE)

    val on = detect(landmarks = true, classifications = true).single()
    assertNotNull(on.landmarks.LEFT_EYE)
    assertNotNull(on.smilingProbability)
    // With minFaceSize 0.9, no face is expected.
    assertEquals(0, detect(minFaceSize = 0.9).size)

    val images = HybridImageFaceDetectorFactory().createImageFaceDetector(
      ImageFaceDetectorOptions(null, null, null, null, null, true))
    val path = InputImage.create(file("astronaut.jpg").path)
    // With tracking on, one image detector must give the same tracking id to the same picture
    // twice.
    assertEquals(images.detectFaces(path).single().trackingId!!, images.detectFaces(path).single().trackingId!!, 0.0)
  }

  @Test
  fun deviceOrientationRoundsToAQuarterTurnAndTurnsTheFrame() {
    val listener = FaceDetectorOrientation.get(app)
    // The angle rounds to the nearest quarter turn: 300 is 30 from 270, and 350 rounds up to 360,
    // which wraps to 0. ORIENTATION_UNKNOWN (-1) keeps the last value.
    listener.onOrientationChanged(300)
    assertEquals(270, listener.orientation)
    listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN)
    assertEquals(270, listener.orientation)
    listener.onOrientationChanged(350)
    assertEquals(0, listener.orientation)

    // The camera hands the photograph sideways: a quarter turn clockwise sets it upright.
    val photo = bitmap("astronaut.jpg")
    // Crops 240x220 and rotates it -90 degrees, giving a 220x240 bitmap.
    val sideways = HybridFrameSpec(Bitmap.createBitmap(photo, 0, 0, 240, 220, Matrix().apply { postRotate(-90f) }, false))
    // At orientation 0, left over from the value 350 above, the sideways frame shows no face.
    assertEquals(0, detect(frame = sideways).size)
    // 80 rounds to 90. After that the face is found, and the frame is reported as 240x220, its
    // upright size.
    listener.onOrientationChanged(80)
    val face = detect(frame = sideways).single()
    assertEquals(240.0, face.frameWidth, 0.0)
    assertEquals(220.0, face.frameHeight, 0.0)
  }
}
