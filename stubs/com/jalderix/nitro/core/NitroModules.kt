// Stand-in for the Nitro core's module holder: the host sets the application context on start.
package com.jalderix.nitro.core

import android.content.Context

object NitroModules {
  var applicationContext: Context? = null
}
