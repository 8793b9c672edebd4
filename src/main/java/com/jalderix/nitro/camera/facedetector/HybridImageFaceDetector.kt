/*
 * Detects faces in a still image with ML Kit, set up once from the options. The image is a path
 * or URI string, an Android drawable resource id, or an ImageUri; faces come in the image's own
 * pixels.
 */
package com.jalderix.nitro.camera.facedetector

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NitroModules
import java.io.File
import java.io.IOException
import com.google.mlkit.vision.common.InputImage as MlKitImage

@Keep
@DoNotStrip
class HybridImageFaceDetector(private val options: ImageFaceDetectorOptions) : HybridImageFaceDetectorSpec() {
  private val detector = faceDetectorClient(options.performanceMode, options.runLandmarks, options.runContours,
    options.runClassifications, options.minFaceSize, options.trackingEnabled)

  @Keep
  @DoNotStrip
  override fun detectFaces(image: InputImage): Array<HybridFaceSpec> {
    val context = NitroModules.applicationContext!!
    val input = image.match(
      { path ->
        val uri = Uri.parse(path)
        MlKitImage.fromFilePath(context, if (uri.scheme == null) Uri.fromFile(File(path)) else uri)
      },
      { resource ->
        val bitmap = BitmapFactory.decodeResource(context.resources, resource.toInt())
          ?: throw IOException("No image resource $resource")
        MlKitImage.fromBitmap(bitmap, 0)
      },
      { imageUri -> MlKitImage.fromFilePath(context, Uri.parse(imageUri.uri)) }
    )
    val config = FaceProcessConfig(input.width.toDouble(), input.height.toDouble(), 1.0, 1.0,
      options.runLandmarks == true, options.runContours == true, options.runClassifications == true,
      options.trackingEnabled == true)
    return detectFaces(detector, input, config)
  }
}
