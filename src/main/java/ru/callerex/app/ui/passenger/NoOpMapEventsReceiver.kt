/*
 * Returning false from both callbacks leaves taps and long presses unconsumed, so osmdroid passes
 * them on to other handlers.
 */
package ru.callerex.app.ui.passenger

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/**
 * Приёмник событий карты, который не обрабатывает ни касания, ни долгие нажатия.
 */
internal class NoOpMapEventsReceiver : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint) = false

    override fun longPressHelper(p: GeoPoint) = false
}
