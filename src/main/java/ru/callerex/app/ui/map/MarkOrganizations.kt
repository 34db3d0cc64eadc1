/*
 * Fetches organization pins for the visible map area and returns the latest list from Compose
 * state. A change to the API, the switch, the district, the zoom or any box edge restarts the
 * effect. The effect either clears the list or requests the viewport on the IO dispatcher and
 * turns the JSON reply into pins. Any failure but a cancellation empties the list.
 */
package ru.callerex.app.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.BoundingBox
import ru.callerex.app.network.MarkApi

/**
 * Below this zoom no request is made and the list is emptied.
 */
const val MARK_ORGANIZATION_MIN_ZOOM = 17.0

@Composable
fun rememberMarkOrganizations(
    api: MarkApi,
    zoom: Double,
    box: BoundingBox?,
    enabled: Boolean = true,
    district: String = "udorsky",
): List<MarkOrganizationPin> {
    // Keyed on api only, so panning and zooming keep the last list until the effect replaces it.
    val organizations = remember(api) { mutableStateOf<List<MarkOrganizationPin>>(emptyList()) }

    // Box edges are keys as plain numbers, so a moved viewport cancels any request still running
    // for the old one.
    LaunchedEffect(api, enabled, district, zoom, box?.latNorth, box?.latSouth, box?.lonEast, box?.lonWest) {
        if (!enabled || zoom < MARK_ORGANIZATION_MIN_ZOOM || box == null) {
            organizations.value = emptyList()
            return@LaunchedEffect
        }

        runCatching {
            withContext(Dispatchers.IO) {
                val payload = api.placesViewport(
                    south = box.latSouth,
                    west = box.lonWest,
                    north = box.latNorth,
                    east = box.lonEast,
                    zoom = zoom.toInt().coerceIn(17, 18),
                    district = district,
                )
                // A reply without a places array yields an empty list, not a failure.
                val array = payload.optJSONArray("places") ?: return@withContext emptyList()
                // Entries without finite coordinates are skipped.
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { item ->
                        val lat = item.optDouble("latitude", Double.NaN)
                        val lon = item.optDouble("longitude", Double.NaN)
                        if (lat.isFinite() && lon.isFinite()) {
                            MarkOrganizationPin(
                                id = item.optInt("place_id", -1),
                                label = item.optString("label", "Организация"),
                                note = item.optString("note"),
                                icon = item.optString("icon"),
                                latitude = lat,
                                longitude = lon,
                            )
                        } else {
                            null
                        }
                    }
                }
            }
        }.onSuccess {
            organizations.value = it
        }.onFailure {
            // A moved viewport cancelled this request: the last list stays until the new one.
            if (it is CancellationException) throw it
            organizations.value = emptyList()
        }
    }

    return organizations.value
}
