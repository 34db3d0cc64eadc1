/*
 * Pairs a DriverTurn with a distance in meters that is never null.
 */
package ru.callerex.app.ui.driver

data class DriverManeuverHint(
    val turn: DriverTurn,
    val meters: Int,
)
