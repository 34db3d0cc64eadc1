/*
 * Detaches a lifecycle observer from its owner's lifecycle when the Compose effect that registered
 * it is disposed.
 */
package ru.callerex.app.ui.driver

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveLifecycleObserverOnDispose(
        private val lifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    // Without this, the observer keeps receiving lifecycle events after the effect leaves.
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
