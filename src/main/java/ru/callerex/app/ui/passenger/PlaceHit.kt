/*
 * Holds one place search result: label, optional note, coordinates, organization flag and icon
 * key.
 */
package ru.callerex.app.ui.passenger

internal data class PlaceHit(
    val label: String,
    val note: String?,
    val lat: Double,
    val lon: Double,
    val isOrg: Boolean,
    val icon: String? = null,
)
