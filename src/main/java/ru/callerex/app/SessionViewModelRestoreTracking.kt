/*
 * Delegates to restoreDriverTrackingIfNeeded on the session and adds no logic of its own.
 */
package ru.callerex.app

private suspend fun SessionViewModel.restoreTracking() {
    restoreDriverTrackingIfNeeded()
}
