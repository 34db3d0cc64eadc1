/*
 * Groups optional meters, minutes and an ETA label, and any of them may be null.
 */
package ru.callerex.app.ui.driver

data class DriverEtaHint(
    val meters: Int?,
    val minutes: Int?,
    val etaLabel: String?,
)
