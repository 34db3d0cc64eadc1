/*
 * Translates osmdroid scroll and zoom notifications into one callback, reading state from the
 * MapView itself rather than from the event, so both event kinds give the same snapshot.
 */
package ru.callerex.app.ui.passenger

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

// Reports zoom, bounds and center of the map after every scroll or zoom; events are never consumed.
internal class MapViewportListener(
    private val mapView: MapView,
    private val onViewport: (Double, BoundingBox, GeoPoint) -> Unit,
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        // The event argument is ignored and may be null, because every value is read live from the
        // map.
        onViewport(mapView.zoomLevelDouble, mapView.boundingBox, mapView.mapCenter as GeoPoint)
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        onViewport(mapView.zoomLevelDouble, mapView.boundingBox, mapView.mapCenter as GeoPoint)
        return false
    }
}
