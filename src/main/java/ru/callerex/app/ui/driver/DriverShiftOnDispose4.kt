/*
 * No-op disposal result for an effect that holds no resources.
 */
package ru.callerex.app.ui.driver

import androidx.compose.runtime.DisposableEffectResult

class DriverShiftOnDispose4() : DisposableEffectResult {
  override fun dispose() {
  }
}
