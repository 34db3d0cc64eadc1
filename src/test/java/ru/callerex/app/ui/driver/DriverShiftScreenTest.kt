package ru.callerex.app.ui.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.location.DriverLocationService
import ru.callerex.app.network.MarkApi
import ru.callerex.app.ui.theme.MarkTheme

@RunWith(RobolectricTestRunner::class)
class DriverShiftScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shadow of the app's LocationManager, used by setUp and by the tests to switch location on or
     * off and to plant a fix.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var driver: SessionViewModel
    /**
     * Lazy, so tests that place no order create no passenger client.
     */
    private val passenger by lazy { MarkApi() }
    private val orders = ArrayList<String>()

    // The pickup of every order; the driver stands on it, so the offer comes to this driver.
    private val lat = 63.4303
    private val lon = 48.7088

    @Before fun setUp() {
        TestHost.start()
        driver = SessionViewModel(app)
        val phone = TestHost.newPhone()
        runBlocking { driver.register(phone, "", "password-1") }
        // Lets the session's own start-up work finish inside this test.
        TestHost.awaitMain { driver.ready }
        driver.api.submitDriverVehicle("Lada Vesta", "А001АА11", "2021")
        TestHost.rides.approveVehicle(phone)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Leaves no open order and no online driver behind for the other tests. */
    @After fun tearDown() {
        // runCatching keeps a refused cancel, e.g. for an order already done or cancelled, from
        // skipping the other cancels and the offline call.
        orders.forEach { id -> runCatching { passenger.cancelOrder(id, "test over") } }
        runCatching { driver.api.driverOffline() }
    }

    /**
     * A GPS fix exactly at the pickup, with 5 m accuracy, stamped with the current wall-clock and
     * elapsed times.
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun withFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix())
    }

    private fun show(demo: String? = null) = compose.setContent { MarkTheme { DriverShiftScreen(driver, driverDemo = demo) } }

    private fun await(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the text before clicking, so a node that appears only after a poll is still found.
     */
    private fun tap(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    /** A new passenger's order from the driver's spot; its id. */
    private fun order(): String {
        // The first call registers the passenger and sets its token; later orders reuse that
        // account, since orders is then non-empty.
        if (orders.isEmpty()) passenger.setToken(passenger.register(TestHost.newPhone(), "", "password-1").getString("token"))
        val quote = passenger.quotePoints(lat, lon, 63.456, 48.894, "Усогорск", "Кослан")
        return passenger.createOrder(quote.getString("id")).getString("id").also { orders.add(it) }
    }

    /**
     * The phase as the passenger's live view reports it; these tests see search, pickup, arrived,
     * trip, done and cancelled.
     */
    private fun phase(id: String) = passenger.orderLive(id).getString("phase")

    /**
     * Without permission or a fix, the online tap shows the GPS hint. After a fix is planted and
     * the locate button is tapped, the hint must clear before the second tap. The driver must then
     * be online on the service, DriverLocationService must have been started, and its upload
     * interval must be the idle one.
     */
    @Test fun goingOnlineNeedsAFixAndStartsTracking() {
        show()
        tap("Выйти на линию")
        await("Ждём GPS — нажмите кнопку локации и повторите.")

        withFix()
        compose.onNodeWithContentDescription("Моё местоположение").performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Ждём GPS — нажмите кнопку локации и повторите.").fetchSemanticsNodes().isEmpty()
        }
        tap("Выйти на линию")
        await("Вы на линии")
        assertEquals(true, driver.api.driverLive().getBoolean("online"))
        assertEquals(DriverLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(DriverLocationService.IDLE_UPLOAD_MS, DriverLocationService.uploadIntervalMs)
    }

    /**
     * Permission is granted but location is switched off, so locating must ask for location to be
     * switched on.
     */
    @Test fun locatingWithLocationSwitchedOffAsksToSwitchItOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(false)
        show()
        await("Вы не на линии")
        compose.onNodeWithContentDescription("Моё местоположение").performClick()
        await("Включите геолокацию в настройках.")
    }

    @Test fun aPassengersOrderArrivesAsAnOfferToDeclineOrAccept() {
        driver.api.driverOnline(lat, lon)
        show()
        await("Вы на линии")
        val declined = order()
        await("Новый заказ")
        // The countdown is the one text that fully matches digits followed by " с"; single()
        // demands exactly one such text, and its seconds must lie between 30 and 40.
        val countdown = compose.onAllNodesWithText(" с", substring = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.mapNotNull { Regex("(\\d+) с").matchEntire(it.text) }
        assertTrue(countdown.single().groupValues[1].toInt() in 30..40)
        tap("Отказаться")
        await("Вы на линии")

        // The declined order must still be searching, while the accepted one moves to pickup and
        // uploads switch to the trip interval.
        val accepted = order()
        tap("Принять")
        await("Едем к пассажиру")
        assertEquals("pickup", phase(accepted))
        assertEquals("search", phase(declined))
        assertEquals(DriverLocationService.TRIP_UPLOAD_MS, DriverLocationService.uploadIntervalMs)
    }

    /**
     * The passenger cancels between the offer appearing and the tap; the click goes to the button
     * still on screen, which must show the service's refusal and then return to the online card.
     */
    @Test fun anOfferWithdrawnBeforeTheTapShowsTheServersReason() {
        driver.api.driverOnline(lat, lon)
        show()
        val id = order()
        await("Новый заказ")
        passenger.cancelOrder(id, "")
        compose.onNodeWithText("Принять").performClick()
        await("Предложение уже неактуально")
        await("Вы на линии")
    }

    /**
     * The offer is accepted through the API before the screen is shown, so the screen opens on the
     * trip. Each step is checked on the service, and the phase must stay trip until the finish is
     * confirmed.
     */
    @Test fun theTripStepsToItsConfirmedFinishAndThePassengerFollows() {
        driver.api.driverOnline(lat, lon)
        val id = order()
        driver.api.acceptOffer(driver.api.driverLive().getJSONObject("offer").getInt("id"))
        show()
        tap("На месте")
        await("Ждём пассажира")
        assertEquals("arrived", phase(id))
        tap("Начать поездку")
        await("В пути")
        assertEquals("trip", phase(id))
        tap("Завершить поездку")
        await("Завершить поездку?")
        assertEquals("trip", phase(id))
        tap("Завершить")
        await("Вы на линии")
        assertEquals("done", phase(id))
    }

    @Test fun theDriverCancelsWithEitherReason() {
        driver.api.driverOnline(lat, lon)
        show()
        // Each cancel choice must cancel its order and leave the matching reason as the body of
        // the passenger's newest notification.
        for ((choice, reason) in listOf("Клиент не вышел" to "Пассажир не выходит", "Отменить заказ" to "Не могу выполнить заказ")) {
            val id = order()
            tap("Принять")
            tap("Отменить")
            tap(choice)
            await("Вы на линии")
            assertEquals("cancelled", phase(id))
            val notices = passenger.notifications().getJSONArray("notifications")
            assertEquals(reason, notices.getJSONObject(notices.length() - 1).getString("body"))
        }
    }

    @Test fun goingOfflineStopsTracking() {
        driver.api.driverOnline(lat, lon)
        show()
        tap("Уйти с линии")
        await("Вы не на линии")
        assertEquals(false, driver.api.driverLive().getBoolean("online"))
        assertEquals(DriverLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /**
     * Demo mode shows a trip while the driver is offline on the service; finishing it leaves the
     * trip on screen, and no service is started.
     */
    @Test fun demoModeShowsItsTripAndSendsNothing() {
        show(demo = "trip")
        await("В пути")
        await("24 мин")
        tap("Завершить поездку")
        tap("Завершить")
        // The driver is offline on the service: a poll would have brought the offline card by now.
        compose.onNodeWithText("В пути").assertExists()
        compose.onNodeWithText("Вы не на линии").assertDoesNotExist()
        assertNull(shadowOf(app).nextStartedService)
    }
}
