// Stand-in for Play services location (com.google.android.gms.location): the request, fence,
// result and event types that the app builds and reads. LocationDevice beside them keeps the
// registrations and delivers to them.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
  const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

data class LocationRequest(
  val priority: Int,
  val intervalMillis: Long,
  val minUpdateIntervalMillis: Long,
  val maxUpdateDelayMillis: Long,
  val maxUpdateAgeMillis: Long,
) {
  class Builder(private val priority: Int, private val intervalMillis: Long) {
    private var minUpdateIntervalMillis = intervalMillis
    private var maxUpdateDelayMillis = 0L
    private var maxUpdateAgeMillis = intervalMillis

    fun setMinUpdateIntervalMillis(ms: Long) = apply { minUpdateIntervalMillis = ms }
    fun setMaxUpdateDelayMillis(ms: Long) = apply { maxUpdateDelayMillis = ms }
    fun setMaxUpdateAgeMillis(ms: Long) = apply { maxUpdateAgeMillis = ms }
    fun build() = LocationRequest(
      priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis, maxUpdateAgeMillis,
    )
  }
}

data class Geofence(
  val requestId: String,
  val latitude: Double,
  val longitude: Double,
  val radius: Float,
  val expirationDuration: Long,
  val transitionTypes: Int,
  val loiteringDelay: Int,
) {
  fun contains(location: Location): Boolean {
    val distance = FloatArray(1)
    Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, distance)
    return distance[0] <= radius
  }

  class Builder {
    private var requestId = ""
    private var latitude = 0.0
    private var longitude = 0.0
    private var radius = 0f
    private var expirationDuration = -1L
    private var transitionTypes = 0
    private var loiteringDelay = 0

    fun setRequestId(id: String) = apply { requestId = id }
    fun setCircularRegion(lat: Double, lng: Double, radiusM: Float) =
      apply { latitude = lat; longitude = lng; radius = radiusM }
    fun setExpirationDuration(ms: Long) = apply { expirationDuration = ms }
    fun setTransitionTypes(types: Int) = apply { transitionTypes = types }
    fun setLoiteringDelay(ms: Int) = apply { loiteringDelay = ms }
    /**
     * Builds with whatever is set, defaults included. Play services' Geofence.Builder throws
     * IllegalArgumentException when the request id, region or transition types were never set.
     */
    fun build() = Geofence(
      requestId, latitude, longitude, radius, expirationDuration, transitionTypes, loiteringDelay,
    )
  }

  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
    const val GEOFENCE_TRANSITION_DWELL = 4
  }
}

class GeofencingRequest(val initialTrigger: Int, val geofences: List<Geofence>) {
  class Builder {
    private var initialTrigger = INITIAL_TRIGGER_ENTER
    private val geofences = ArrayList<Geofence>()

    fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }
    fun addGeofences(list: List<Geofence>) = apply { geofences += list }
    /**
     * An empty list is accepted here, whereas Play services' GeofencingRequest.Builder throws
     * IllegalArgumentException when no geofence was added.
     */
    fun build() = GeofencingRequest(initialTrigger, geofences.toList())
  }

  companion object {
    const val INITIAL_TRIGGER_ENTER = 1
  }
}

class LocationResult(val locations: List<Location>) {
  companion object {
    internal const val EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_RESULT"

    fun hasResult(intent: Intent?): Boolean = intent?.hasExtra(EXTRA) == true

    @Suppress("DEPRECATION")
    fun extractResult(intent: Intent?): LocationResult? =
      if (!hasResult(intent)) null
      else LocationResult(intent!!.getParcelableArrayListExtra<Location>(EXTRA).orEmpty())
  }
}

abstract class LocationCallback {
  open fun onLocationResult(result: LocationResult) {}
}

class GeofencingEvent(
  val errorCode: Int,
  val geofenceTransition: Int,
  val triggeringLocation: Location?,
) {
  fun hasError(): Boolean = errorCode != -1

  companion object {
    internal const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION"
    internal const val EXTRA_ERROR = "com.google.android.gms.location.EXTRA_ERROR"
    internal const val EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION"

    @Suppress("DEPRECATION")
    fun fromIntent(intent: Intent?): GeofencingEvent? {
      if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR))) {
        return null
      }
      return GeofencingEvent(
        intent.getIntExtra(EXTRA_ERROR, -1),
        intent.getIntExtra(EXTRA_TRANSITION, -1),
        intent.getParcelableExtra(EXTRA_LOCATION),
      )
    }
  }
}
