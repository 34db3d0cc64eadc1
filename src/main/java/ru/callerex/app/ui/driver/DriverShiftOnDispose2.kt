/*
 * Effect cleanup with nothing to release, so disposal does nothing.
 */
package ru.callerex.app.ui.driver

import androidx.compose.runtime.DisposableEffectResult

class DriverShiftOnDispose2() : DisposableEffectResult {
  override fun dispose() {
  }
}
