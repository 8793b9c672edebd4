// Stand-in for ML Kit's face detection client (com.google.mlkit.vision.face; not served). It hands
// on to OpenCV's Haar cascades: frontal faces, then, where landmarks or classification are asked,
// eyes in a face's upper half and a smile in its lower third. A found eye or smile counts as
// probability 1, a missing one as 0. With tracking, a face whose centre lies in a box of the last
// image keeps that face's id.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.global.opencv_core
import org.bytedeco.opencv.global.opencv_imgproc
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.RectVector
import org.bytedeco.opencv.opencv_core.Size
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier
import java.io.Closeable
import org.bytedeco.opencv.opencv_core.Rect as CvRect

object FaceDetection {
  @JvmStatic
  fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
  private var lastFaces = emptyList<Face>()
  private var nextTrackingId = 0

  /**
   * Detection runs here on the caller's thread and the returned Task is already settled, whereas
   * ML Kit runs it in the background and completes the Task later.
   */
  fun process(image: InputImage): Task<List<Face>> =
    try {
      Task.succeeded(detect(image))
    } catch (e: Exception) {
      Task.failed(e)
    }

  /**
   * Does nothing in this stub, unlike ML Kit's close, which releases the detector's resources.
   */
  override fun close() {}

  @Synchronized
  private fun detect(image: InputImage): List<Face> {
    val gray = grayUpright(image)
    val accurate = options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE
    val minSide = (options.minFaceSize * image.width).toInt()
    val faces = find(faceCascade, gray, if (accurate) 1.05 else 1.2, 3, minSide).map { face(gray, it) }
    if (options.isTrackingEnabled) lastFaces = faces
    return faces
  }

  private fun face(gray: Mat, box: CvRect): Face {
    val bounds = Rect(box.x(), box.y(), box.x() + box.width(), box.y() + box.height())
    val landmarks = mutableMapOf<Int, FaceLandmark>()
    var eyes = listOf<Float?>(null, null)
    var smiling: Float? = null
    if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL ||
      options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
      val upper = CvRect(box.x(), box.y(), box.width(), box.height() / 2)
      val found = find(eyeCascade, Mat(gray, upper), 1.1, 3, box.width() / 8)
        .map { PointF(box.x() + it.x() + it.width() / 2f, box.y() + it.y() + it.height() / 2f) }
      // The subject's left eye is on the image's right.
      val left = found.filter { it.x > bounds.exactCenterX() }.maxByOrNull { it.y }
      val right = found.filter { it.x <= bounds.exactCenterX() }.maxByOrNull { it.y }
      if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
        left?.let { landmarks[FaceLandmark.LEFT_EYE] = FaceLandmark(FaceLandmark.LEFT_EYE, it) }
        right?.let { landmarks[FaceLandmark.RIGHT_EYE] = FaceLandmark(FaceLandmark.RIGHT_EYE, it) }
      }
      if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
        eyes = listOf(left, right).map { if (it != null) 1f else 0f }
        val lower = CvRect(box.x(), box.y() + box.height() * 2 / 3, box.width(), box.height() / 3)
        smiling = if (find(smileCascade, Mat(gray, lower), 1.1, 20, box.width() / 5).isEmpty()) 0f else 1f
      }
    }
    val trackingId = if (!options.isTrackingEnabled) null
      else lastFaces.firstOrNull { it.boundingBox.contains(bounds.centerX(), bounds.centerY()) }?.trackingId ?: nextTrackingId++
    return Face(bounds, trackingId, eyes[0], eyes[1], smiling, landmarks)
  }

  private fun find(cascade: CascadeClassifier, gray: Mat, scale: Double, neighbours: Int, minSide: Int): List<CvRect> {
    val found = RectVector()
    cascade.detectMultiScale(gray, found, scale, neighbours, 0, Size(minSide, minSide), Size())
    return (0 until found.size()).map { found.get(it) }
  }

  // The image in grey levels, turned upright and with its histogram spread for the cascades.
  private fun grayUpright(image: InputImage): Mat {
    val bitmap = image.bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val levels = ByteArray(pixels.size) {
      val p = pixels[it]
      (((p shr 16 and 255) * 299 + (p shr 8 and 255) * 587 + (p and 255) * 114) / 1000).toByte()
    }
    val gray = Mat(bitmap.height, bitmap.width, opencv_core.CV_8UC1)
    gray.data().put(levels, 0, levels.size)
    val upright = when (image.rotationDegrees) {
      90 -> Mat().also { opencv_core.rotate(gray, it, opencv_core.ROTATE_90_CLOCKWISE) }
      180 -> Mat().also { opencv_core.rotate(gray, it, opencv_core.ROTATE_180) }
      270 -> Mat().also { opencv_core.rotate(gray, it, opencv_core.ROTATE_90_COUNTERCLOCKWISE) }
      else -> gray
    }
    opencv_imgproc.equalizeHist(upright, upright)
    return upright
  }

  private companion object {
    val faceCascade by lazy { cascade("haarcascade_frontalface_alt") }
    val eyeCascade by lazy { cascade("haarcascade_eye") }
    val smileCascade by lazy { cascade("haarcascade_smile") }

    // The cascades ship inside OpenCV's platform jar.
    fun cascade(name: String): CascadeClassifier {
      val path = "/org/bytedeco/opencv/${Loader.getPlatform()}/share/opencv4/haarcascades/$name.xml"
      return CascadeClassifier(Loader.cacheResource(CascadeClassifier::class.java, path).absolutePath)
    }
  }
}
