// Stand-in for Play services' availability check (com.google.android.gms.common): the location
// stand-in beside it is always present in this process, so it answers SUCCESS.
package com.google.android.gms.common

import android.content.Context

object ConnectionResult {
  const val SUCCESS = 0
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

  companion object {
    private val instance = GoogleApiAvailability()
    fun getInstance(): GoogleApiAvailability = instance
  }
}
