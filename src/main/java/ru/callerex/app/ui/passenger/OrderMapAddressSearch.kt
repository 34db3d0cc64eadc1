/*
 * Shows an address-search panel for the side held in s ("origin", "stop", or anything else as the
 * destination) and writes the chosen result back into shared order state. The class only holds
 * MutableState handles passed in from outside. invoke reads them to pick the current label and a
 * bias coordinate, and its callbacks change them. Picking on the map goes through startPickingFrom
 * to startPicking. A typed pick updates labels, coordinates and routeAddresses, clears searchSide,
 * and may re-focus the map on the picked point.
 */
package ru.callerex.app.ui.passenger

import android.location.Location
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.osmdroid.util.GeoPoint
import ru.callerex.app.SessionViewModel

/**
 * Every constructor value is a state holder that is read and written in place, so changes made
 * here show up wherever else the same holders are observed.
 */
internal class OrderMapAddressSearch(
    private val session: SessionViewModel,
    private val originLabel: MutableState<String>,
    private val routeAddresses: MutableState<List<RouteAddress>>,
    private val stopEditIndex: MutableIntState,
    private val destLabel: MutableState<String>,
    private val districtCode: MutableState<String>,
    private val originLat: MutableState<Double?>,
    private val userFix: MutableState<Location?>,
    private val mapCenter: MutableState<GeoPoint>,
    private val originLon: MutableState<Double?>,
    private val searchSide: MutableState<String?>,
    private val destLat: MutableState<Double?>,
    private val destLon: MutableState<Double?>,
    private val picking: MutableState<String?>,
    private val pickerLabel: MutableState<String>,
    private val pickerReady: MutableState<Boolean>,
    private val seedPoint: MutableState<GeoPoint?>,
    private val focusPoint: MutableState<GeoPoint?>,
    private val focusZoom: MutableState<Double>,
    private val focusEpoch: MutableIntState,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, s: String?) {
        // A null side means no search is open, and nothing is emitted.
        if (s != null) {
            // For "stop", stopEditIndex may be -1 or equal to the list size when a new stop is
            // being added, so getOrNull gives null and the label falls back to "".
            val currentLabel = when (s) {
                "origin" -> originLabel.value
                "stop" -> routeAddresses.value
                    .getOrNull(stopEditIndex.intValue)?.label ?: ""
                else -> destLabel.value
            }
            // restrictToDistrict is true for stops, and for the destination once an origin latitude
            // exists. The bias falls back from origin to the user fix to the map centre, so it is
            // never null. onDismiss is remembered once, onPickFromMap per side, and onPicked per
            // side and session.
            AddressSearch(
                side = s,
                currentLabel = currentLabel,
                session = session,
                districtCode = districtCode.value,
                restrictToDistrict = s == "stop" || (s == "destination" && originLat.value != null),
                biasLat = originLat.value
                    ?: userFix.value?.latitude
                    ?: mapCenter.value.latitude,
                biasLon = originLon.value
                    ?: userFix.value?.longitude
                    ?: mapCenter.value.longitude,
                onDismiss = remember { { searchSide.value = null } },
                onPickFromMap = remember(s) {
                    { ->
                        this.startPickingFrom(
                            s = s,
                            routeAddresses = routeAddresses,
                            stopEditIndex = stopEditIndex,
                            originLat = originLat,
                            destLat = destLat,
                            originLon = originLon,
                            destLon = destLon,
                            originLabel = originLabel,
                            destLabel = destLabel,
                            picking = picking,
                            searchSide = searchSide,
                            pickerLabel = pickerLabel,
                            pickerReady = pickerReady,
                            seedPoint = seedPoint,
                            mapCenter = mapCenter,
                            focusPoint = focusPoint,
                            focusZoom = focusZoom,
                            focusEpoch = focusEpoch,
                        )
                    }
                },
                onPicked = remember(s, session) {
                    { label: String, lat: Double, lon: Double ->
                        when (s) {
                            "origin" -> {
                                originLabel.value = label
                                originLat.value = lat
                                originLon.value = lon
                                // Runs only after the new coordinates are stored, and receives the
                                // same lat/lon.
                                setDistrictIfNeeded(session, districtCode, lat, lon)
                            }
                            "stop" -> {
                                val newStop = RouteAddress(label, lat, lon)
                                val list = routeAddresses.value.toMutableList()
                                // A new stop goes in before the final destination.
                                if (stopEditIndex.intValue == list.size && list.size < 3) {
                                    // Example: for the route [A, D] with stopEditIndex 2, the stop
                                    // is inserted at index 1, giving [A, S, D]. For an empty list
                                    // it is inserted at index 0. At size 3 the add is refused and
                                    // the else branch runs instead.
                                    list.add(maxOf(list.size - 1, 0), newStop)
                                } else {
                                    val stopIndex = stopEditIndex.intValue
                                    // This replaces an existing entry in place. An index outside
                                    // the list, such as -1 or 3 on a three-entry list, leaves the
                                    // route unchanged.
                                    if (stopIndex in list.indices) list[stopEditIndex.intValue] = newStop
                                }
                                routeAddresses.value = list
                                // The last route entry is always mirrored into the destination
                                // fields. An empty route clears them to "" and null.
                                destLabel.value = list.lastOrNull()?.label ?: ""
                                destLat.value = list.lastOrNull()?.lat
                                destLon.value = list.lastOrNull()?.lon
                                // Setting the index to -1 ends stop editing, so later label
                                // lookups find no stop.
                                stopEditIndex.intValue = -1
                            }
                            else -> {
                                destLabel.value = label
                                destLat.value = lat
                                destLon.value = lon
                                // Choosing a destination directly replaces the whole route with
                                // one entry, dropping any stops.
                                routeAddresses.value = listOf(RouteAddress(label, lat, lon))
                            }
                        }
                        // The search closes after every pick, whichever side was picked.
                        searchSide.value = null
                        // Focus is needed only when the other end of the trip has no coordinates.
                        // For example, picking an origin while destLat is null centres the map on
                        // the new point at zoom 16. Stops and destinations check the origin
                        // instead.
                        val needsFix = when (s) {
                            "origin" -> destLat.value == null || destLon.value == null
                            else -> originLat.value == null || originLon.value == null
                        }
                        if (needsFix) focusOn(mapCenter, focusPoint, focusZoom, focusEpoch, GeoPoint(lat, lon), 16.0)
                    }
                },
            )
        }
    }

    /**
     * Forwards its arguments unchanged to startPicking and adds side = s. invoke passes the class
     * fields, so these parameters carry the same holders.
     */
    private fun startPickingFrom(
        s: String,
        routeAddresses: MutableState<List<RouteAddress>>,
        stopEditIndex: MutableIntState,
        originLat: MutableState<Double?>,
        destLat: MutableState<Double?>,
        originLon: MutableState<Double?>,
        destLon: MutableState<Double?>,
        originLabel: MutableState<String>,
        destLabel: MutableState<String>,
        picking: MutableState<String?>,
        searchSide: MutableState<String?>,
        pickerLabel: MutableState<String>,
        pickerReady: MutableState<Boolean>,
        seedPoint: MutableState<GeoPoint?>,
        mapCenter: MutableState<GeoPoint>,
        focusPoint: MutableState<GeoPoint?>,
        focusZoom: MutableState<Double>,
        focusEpoch: MutableIntState,
    ) {
        startPicking(
            routeAddresses = routeAddresses,
            stopEditIndex = stopEditIndex,
            originLat = originLat,
            destLat = destLat,
            originLon = originLon,
            destLon = destLon,
            originLabel = originLabel,
            destLabel = destLabel,
            picking = picking,
            searchSide = searchSide,
            pickerLabel = pickerLabel,
            pickerReady = pickerReady,
            seedPoint = seedPoint,
            mapCenter = mapCenter,
            focusPoint = focusPoint,
            focusZoom = focusZoom,
            focusEpoch = focusEpoch,
            side = s,
        )
    }
}
