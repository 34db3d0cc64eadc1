/*
 * Pure JVM checks of the trip HUD helpers, using osmdroid points and org.json values. The tests
 * build routes with destinationPoint(distance, bearing), so every expected turn and distance
 * follows from that geometry, within 3 m. They cover the maneuver picked from a route, the arrival
 * clock label from live values, and which line parseRoutePoints takes from a live object.
 */
package ru.callerex.app.ui.driver

import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.osmdroid.util.GeoPoint

class DriverTripHudTest {
    private val start = GeoPoint(63.43, 48.70)

    private fun meters(hint: DriverManeuverHint?) = hint!!.meters.toDouble()

    @Test fun theManeuverIsTheFirstBendAtLeast25MetresAhead() {
        // The route runs 300 m north, then 200 m west, so the first bend is a left turn 300 m
        // ahead.
        val corner = start.destinationPoint(300.0, 0.0)
        val left = driverManeuverFromRoute(listOf(start, corner, corner.destinationPoint(200.0, 270.0)))
        assertEquals(DriverTurn.Left, left!!.turn)
        assertEquals(300.0, meters(left), 3.0)

        // A bend 10 m ahead is passed over; the one 110 m ahead is slight.
        val near = start.destinationPoint(10.0, 0.0)
        val far = near.destinationPoint(100.0, 90.0)
        // Heading east and then turning to 130° is a 40° bend to the right, which must count as
        // slight; its distance is 10 + 100 = 110 m.
        val slight = driverManeuverFromRoute(listOf(start, near, far, far.destinationPoint(100.0, 130.0)))
        assertEquals(DriverTurn.SlightRight, slight!!.turn)
        assertEquals(110.0, meters(slight), 3.0)
    }

    @Test fun withoutABendTheRouteLengthDecidesStraightOrArrival() {
        val straight = driverManeuverFromRoute(listOf(start, start.destinationPoint(400.0, 45.0)))
        assertEquals(DriverTurn.Straight, straight!!.turn)
        assertEquals(400.0, meters(straight), 3.0)
        // With no bend, a 400 m route is straight and a 60 m route is an arrival; a single point
        // gives null.
        assertEquals(DriverTurn.Arrive, driverManeuverFromRoute(listOf(start, start.destinationPoint(60.0, 45.0)))!!.turn)
        assertNull(driverManeuverFromRoute(listOf(start)))
    }

    @Test fun theEtaLabelIsTheClockTimeOfArrival() {
        val now = LocalDateTime.of(2024, 1, 1, 13, 50).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The second value is read as minutes: 13:50 plus 12 gives 14:02 in the system zone, and
        // zero gives no label.
        assertEquals(DriverEtaHint(2400, 12, "14:02"), driverEtaFromLive(2400, 12, now))
        assertEquals(DriverEtaHint(0, 0, null), driverEtaFromLive(0, 0, now))
    }

    @Test fun theApproachLineIsPreferredToTheRouteWhenItHasTwoPoints() {
        val route = JSONArray("[[63.43,48.70],[63.44,48.71],[63.45,48.72]]")
        val live = JSONObject().put("route", route).put("approach", JSONObject().put("line", JSONArray("[[63.1,48.1]]")))
        // A one-point approach line is ignored, so the three route points are used.
        assertEquals(3, parseRoutePoints(live).size)
        live.getJSONObject("approach").put("line", JSONArray("[[63.1,48.1],[63.2,48.2]]"))
        assertEquals(listOf(GeoPoint(63.1, 48.1), GeoPoint(63.2, 48.2)), parseRoutePoints(live))
    }
}
