// Stand-in for the camera's Frame HybridObject: one camera frame, carrying its pixels as a Bitmap.
package com.jalderix.nitro.camera

import android.graphics.Bitmap
import com.jalderix.nitro.core.HybridObject

open class HybridFrameSpec(val bitmap: Bitmap) : HybridObject()
