/*
 * Tests route splitting at the car's projection onto a route, checks that a rotated car chevron
 * fits its bitmap, and checks how the car marker moves along a path. The main looper is paused
 * under Robolectric. The drive helper subclasses MapView so that each invalidate records the
 * marker's current position. It snaps the marker to a, clears the snap's redraw, retargets over
 * one second and idles the looper long enough for the animation to finish. The recorded frames are
 * then measured in metres along the path.
 */
package ru.callerex.app.ui.map

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapEngineTest {
    /**
     * a to b runs due east along latitude 63.43 for about 250 m (0.005° of longitude at that
     * latitude). b to c then runs due north for about 220 m (0.002° of latitude), so the path
     * turns a right-angle corner at b.
     */
    private val a = GeoPoint(63.43, 48.70)
    private val b = GeoPoint(63.43, 48.705)
    private val c = GeoPoint(63.432, 48.705)

    /**
     * Compares two points by their distance in metres rather than by coordinates. The default
     * tolerance is 1 m.
     */
    private fun assertNear(expected: GeoPoint, actual: GeoPoint, meters: Double = 1.0) =
        assertEquals("distance to $expected", 0.0, expected.distanceToAsDouble(actual), meters)

    @Test fun routeSplitsAtTheCarsProjection() {
        // The car sits 0.0001° (about 11 m) north of segment a–b, halfway along it in longitude,
        // so its foot on the route is (63.43, 48.7025).
        val car = GeoPoint(63.4301, 48.7025)
        val (passed, ahead) = MarkLiveMapArt.splitRouteAtCar(car.latitude, car.longitude, listOf(a, b, c))

        assertEquals(2, passed.size)
        assertNear(a, passed[0])
        assertNear(GeoPoint(63.43, 48.7025), passed[1])
        // The part ahead starts at the car itself and then the projected point, so the line drawn
        // ahead runs from the car back onto the route before continuing through b and c.
        assertEquals(listOf(car, passed[1], b, c), ahead)
    }

    @Test fun aTurnedCarFitsInItsBitmap() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // At 45° the chevron is turned as far as it can be from its axes.
        val car = MarkLiveMapArt.drawCarChevron(context, 45f)
        // The car is 56 by 78 dp; turned, it needs a square as wide as its diagonal.
        assertTrue(car.width >= hypot(56f, 78f) * context.resources.displayMetrics.density)
    }

    /** Runs one retarget to its end and returns the positions the marker was redrawn at. */
    private fun drive(to: GeoPoint, path: List<GeoPoint>): List<GeoPoint> {
        // Collects every marker position seen at a redraw, in order.
        val drawn = ArrayList<GeoPoint>()
        // Late-initialised because the anonymous map must exist before MarkCarMotion is built from
        // it, yet the map's invalidate reads motion.
        lateinit var motion: MarkCarMotion
        val map = object : MapView(ApplicationProvider.getApplicationContext()) {
            override fun invalidate() {
                motion.marker?.let { drawn.add(it.position) }
            }
        }
        motion = MarkCarMotion(map)
        // Places the marker at a, heading east (90°), before the animated move begins.
        motion.snap(a.latitude, a.longitude, 90f)
        // Drops the redraw caused by the snap, so drawn holds only frames from the retarget.
        drawn.clear()
        motion.retarget(to.latitude, to.longitude, null, durationMs = 1000L, path = path)
        // Idling for 2 s, twice the 1000 ms duration, lets every posted animation frame run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        return drawn
    }

    @Test fun carWalksThePathAtConstantSpeed() {
        // b is passed as the only waypoint between a and the target c.
        val drawn = drive(c, listOf(b))

        assertNear(a, drawn.first())
        assertNear(c, drawn.last())
        // It turns the corner at b instead of cutting across, in steps of equal length.
        assertEquals(0.0, drawn.minOf { it.distanceToAsDouble(b) }, 10.0)
        val ab = a.distanceToAsDouble(b)
        // Maps each frame to its distance along a→b→c. A frame still on a's latitude is measured
        // from a; any other frame is measured as the full a–b length plus its distance from b.
        val along = drawn.map { if (it.latitude - a.latitude < 1e-9) a.distanceToAsDouble(it) else ab + b.distanceToAsDouble(it) }
        // Gaps under 1 cm (repeated frames) are ignored, and the last gap is dropped because the
        // final frame may land short of a full step.
        val steps = along.zipWithNext { p, q -> q - p }.filter { it > 0.01 }.dropLast(1)
        // All remaining steps agree within 0.5 m, which means the car moves at constant speed
        // across the corner.
        assertEquals(steps.min(), steps.max(), 0.5)
    }

    @Test fun implausiblyLongPathFallsBackToAStraightLine() {
        // far lies about 3.3 km north and about 9.5 km east of a.
        val far = GeoPoint(63.46, 48.89)
        val drawn = drive(far, listOf(b, c))

        assertNear(far, drawn.last())
        // Midpoint of the straight segment a→far, taken by averaging the coordinates.
        val mid = GeoPoint((a.latitude + far.latitude) / 2, (a.longitude + far.longitude) / 2)
        // The middle frame is within 400 m of that midpoint, so the car is following the straight
        // segment.
        assertNear(mid, drawn[drawn.size / 2], 400.0)
        // No frame comes within 100 m of b, except frames still within 300 m of a. b is only about
        // 250 m from a, so the first frames near the start are excused.
        assertEquals(true, drawn.all { it.distanceToAsDouble(b) > 100.0 || it.distanceToAsDouble(a) < 300.0 })
    }
}
