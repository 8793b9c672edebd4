// Stand-in for Play services location (com.google.android.gms.location): the clients that the app
// registers with, and LocationDevice, the device side that keeps those registrations and delivers
// fixes and fence transitions to them through the registered PendingIntents and callbacks. The
// host example or a test moves the device with deliver(); nothing is delivered otherwise.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

object LocationServices {
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
  fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

private fun Context.granted(permission: String) =
  checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

class FusedLocationProviderClient internal constructor(private val context: Context) {
  private fun requirePermission() {
    if (!context.granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
      !context.granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    ) throw SecurityException("no location permission")
  }

  fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent): Task<Void?> {
    requirePermission()
    LocationDevice.of(context).streams[intent] = request
    return Task.succeeded()
  }

  fun requestLocationUpdates(
    request: LocationRequest, callback: LocationCallback, looper: Looper,
  ): Task<Void?> {
    requirePermission()
    LocationDevice.of(context).callbacks[callback] = looper
    return Task.succeeded()
  }

  fun removeLocationUpdates(intent: PendingIntent): Task<Void?> {
    LocationDevice.of(context).streams.remove(intent)
    return Task.succeeded()
  }

  fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
    LocationDevice.of(context).callbacks.remove(callback)
    return Task.succeeded()
  }
}

class GeofencingClient internal constructor(private val context: Context) {
  /** Fences need fine location, and background location from Android 10 on. */
  fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void?> {
    if (!context.granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
      !context.granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    ) return Task.failed(SecurityException("geofencing needs fine and background location"))
    val device = LocationDevice.of(context)
    request.geofences.forEach { device.addFence(it, intent, request.initialTrigger) }
    return Task.succeeded()
  }

  fun removeGeofences(intent: PendingIntent): Task<Void?> {
    LocationDevice.of(context).removeFences(intent)
    return Task.succeeded()
  }
}

class LocationDevice private constructor(private val app: Context) {
  internal val streams = LinkedHashMap<PendingIntent, LocationRequest>()
  internal val callbacks = LinkedHashMap<LocationCallback, Looper>()

  private class Fence(val fence: Geofence, val intent: PendingIntent, val expiresAtMs: Long) {
    var inside = false
  }

  private val fences = ArrayList<Fence>()
  private var last: Location? = null

  val streamCount: Int @Synchronized get() = streams.size
  val callbackCount: Int @Synchronized get() = callbacks.size

  @Synchronized
  fun fenceIds(): List<String> = fences.map { it.fence.requestId }

  /**
   * The device gets a fix: every stream and callback receives it, and every fence whose side of the
   * boundary changed reports ENTER or EXIT where its transition types ask for it.
   */
  @Synchronized
  fun deliver(location: Location) {
    last = Location(location)
    val batch = arrayListOf(location)
    streams.keys.toList().forEach {
      send(it, Intent().putParcelableArrayListExtra(LocationResult.EXTRA, batch))
    }
    callbacks.forEach { (callback, looper) ->
      Handler(looper).post { callback.onLocationResult(LocationResult(batch)) }
    }
    val now = System.currentTimeMillis()
    fences.removeAll { it.expiresAtMs in 0 until now }
    fences.toList().forEach { f ->
      val inside = f.fence.contains(location)
      if (inside != f.inside) {
        f.inside = inside
        transition(f, if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT, location)
      }
    }
  }

  /** A fence with the same request id is replaced; with INITIAL_TRIGGER_ENTER a device already inside reports ENTER. */
  @Synchronized
  internal fun addFence(fence: Geofence, intent: PendingIntent, initialTrigger: Int) {
    fences.removeAll { it.fence.requestId == fence.requestId }
    val expires = if (fence.expirationDuration < 0) -1 else System.currentTimeMillis() + fence.expirationDuration
    val f = Fence(fence, intent, expires)
    fences += f
    val at = last ?: return
    f.inside = fence.contains(at)
    if (f.inside && initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0) {
      transition(f, Geofence.GEOFENCE_TRANSITION_ENTER, at)
    }
  }

  @Synchronized
  internal fun removeFences(intent: PendingIntent) {
    fences.removeAll { it.intent == intent }
  }

  private fun transition(f: Fence, type: Int, at: Location) {
    if (f.fence.transitionTypes and type == 0) return
    send(f.intent, Intent()
      .putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
      .putExtra(GeofencingEvent.EXTRA_LOCATION, at))
  }

  /** A cancelled PendingIntent drops the registrations made with it, as the device does. */
  private fun send(intent: PendingIntent, fillIn: Intent) {
    try {
      intent.send(app, 0, fillIn)
    } catch (e: PendingIntent.CanceledException) {
      streams.remove(intent)
      removeFences(intent)
    }
  }

  companion object {
    private var current: LocationDevice? = null

    /** One device per running application; a new application (a new test) gets a new device. */
    @Synchronized
    fun of(context: Context): LocationDevice {
      val app = context.applicationContext
      return current?.takeIf { it.app === app } ?: LocationDevice(app).also { current = it }
    }
  }
}
