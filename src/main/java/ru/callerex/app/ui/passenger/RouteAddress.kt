/*
 * Holds a route address: its display label with latitude and longitude.
 */
package ru.callerex.app.ui.passenger

internal data class RouteAddress(
    val label: String,
    val lat: Double,
    val lon: Double,
)
