/*
 * Dispose handle for a Compose effect; it releases nothing.
 */
package ru.callerex.app.ui.driver

import androidx.compose.runtime.DisposableEffectResult

class NoOpOnDispose() : DisposableEffectResult {
  override fun dispose() {
  }
}
