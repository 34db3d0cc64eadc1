/*
 * Holds one organization's map pin: identity, texts, icon and coordinates.
 */
package ru.callerex.app.ui.map

data class MarkOrganizationPin(
    val id: Int,
    val label: String,
    val note: String,
    val icon: String,
    val latitude: Double,
    val longitude: Double,
)
