/*
 * Forwards the map's current zoom and bounding box to a callback after every scroll and zoom,
 * reading both from the view rather than from the event.
 */
package ru.callerex.app.ui.passenger

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView

/** Reports the map's zoom level and visible area after every scroll or zoom. */
class PassengerMapListener(
    private val onViewport: (Double, BoundingBox) -> Unit,
    private val view: MapView,
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        onViewport(view.zoomLevelDouble, view.boundingBox)
        // Returning false does not mark the event as handled by this listener.
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        onViewport(view.zoomLevelDouble, view.boundingBox)
        return false
    }
}
