// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common; ML Kit is not served): an image
// to run a detector on, held as a Bitmap with the clockwise rotation that turns it upright.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
  // The upright image's size.
  val width: Int
    get() = if (rotationDegrees % 180 == 0) bitmap.width else bitmap.height
  val height: Int
    get() = if (rotationDegrees % 180 == 0) bitmap.height else bitmap.width

  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)

    @JvmStatic
    @Throws(IOException::class)
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("No image at $uri")
      return InputImage(bitmap, 0)
    }
  }
}
