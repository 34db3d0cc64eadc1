/*
 * On dispose, restores the root view's autofill importance and the window's soft-input mode to
 * values captured earlier.
 */
package ru.callerex.app.ui.auth

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class RestoreLoginScreenEffect(
  private val rootView: View,
  private val previous: Int,
  private val previousMode: Int?,
  private val window: Window?,
) : DisposableEffectResult {
  override fun dispose() {
    rootView.importantForAutofill = previous
    ViewCompat.setImportantForAutofill(rootView, previous)
    // A null previousMode leaves the window's soft-input mode unchanged.
    previousMode?.let { mode -> window?.setSoftInputMode(mode) }
  }
}
