/*
 * start registers this listener for GPS fixes, delivered on the main looper, after checking for
 * the location manager, the permission and the provider; stop unregisters it. start and stop are
 * meant to be called in pairs. Each fix is converted from degrees to radians and sent to the
 * flight controller of the aircraft currently on the RC link.
 */
package com.dalrevo.companion.providers

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.dalrevo.facade.vehicle.RcLink
import timber.log.Timber

/**
 * Hands the location of the remote controller's tablet to the current aircraft, which sends it to
 * the ground station as rc_latitude/rc_longitude (radians). Without the location permission or a
 * GPS provider it does nothing.
 */
class RcLocationProvider(
    private val context: Context,
    private val rcLink: RcLink,
) : LocationListener {

    private val locationManager: LocationManager? = context.getSystemService(LocationManager::class.java)

    @SuppressLint("MissingPermission")
    fun start() {
        val manager = locationManager ?: return
        val granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Timber.w("The tablet's location is not available.")
            return
        }
        // A minimum distance of 0 means updates are limited only by the one-second interval, not
        // by movement.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper())
    }

    fun stop() {
        locationManager?.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        // A fix that arrives while no aircraft is connected is dropped, not kept for later.
        val flightController = rcLink.rc.value?.aircraft?.value?.flightController ?: return
        flightController.rcLatitude.send(Math.toRadians(location.latitude))
        flightController.rcLongitude.send(Math.toRadians(location.longitude))
    }

    private companion object {
        /**
         * Milliseconds between requested GPS updates.
         */
        const val UPDATE_INTERVAL_MS = 1000L
    }
}
