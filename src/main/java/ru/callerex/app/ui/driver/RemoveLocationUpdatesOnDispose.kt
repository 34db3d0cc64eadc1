/*
 * Stops location updates to the given listener when the owning Compose effect is disposed.
 */
package ru.callerex.app.ui.driver

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

class RemoveLocationUpdatesOnDispose(
        private val manager: LocationManager?,
        private val listener: LocationListener
) : DisposableEffectResult {
  override fun dispose() {
    // Skipped when no LocationManager was supplied.
    manager?.removeUpdates(listener)
  }
}
