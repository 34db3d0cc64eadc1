/*
 * Exercises SessionViewModel and MarkApi against the service that TestHost.start brings up. The
 * tests cover restoring a login from the stored token, the server's error text for a wrong
 * password, and registration as a passenger. They also trace a full handoff: a passenger order is
 * offered to an online driver, and after the driver accepts it, the passenger's live view shows
 * the pickup phase.
 */
package ru.callerex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.callerex.app.TestHost.DEMO_PASSWORD
import ru.callerex.app.TestHost.DEMO_PHONE
import ru.callerex.app.network.MarkApi

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun host() { TestHost.start() }

    @Test fun loginIsRestoredFromTheStoredToken() {
        val first = SessionViewModel(app)
        runBlocking { first.login(DEMO_PHONE, DEMO_PASSWORD) }
        assertTrue(first.loggedIn)

        val restarted = SessionViewModel(app)
        // The restored login happens after construction, so the test waits for ready before
        // checking the state.
        TestHost.awaitMain { restarted.ready }
        assertTrue(restarted.loggedIn)
        assertEquals(DEMO_PHONE, restarted.phone)
        // The roles must come back in this order; a list compare fails on any difference in order.
        assertEquals(listOf("PASSENGER", "DRIVER"), restarted.roles)
    }

    @Test fun wrongPasswordSetsTheServersError() {
        val session = SessionViewModel(app)
        runBlocking { session.login(DEMO_PHONE, "not-the-password") }
        assertFalse(session.loggedIn)
        // The error must equal the server's message exactly.
        assertEquals("Неверный телефон или пароль", session.error)
    }

    @Test fun registrationSignsInAsPassenger() {
        val session = SessionViewModel(app)
        val phone = TestHost.newPhone()
        runBlocking { session.register(phone, "", "password-1") }
        // session.error is the failure message, so a failed registration shows why.
        assertTrue(session.error, session.loggedIn)
        assertEquals(phone, session.phone)
        assertEquals("PASSENGER", session.role)
    }

    @Test fun driverTakesThePassengersOrderAndThePassengerSeesIt() {
        val passenger = SessionViewModel(app)
        runBlocking { passenger.register(TestHost.newPhone(), "", "password-1") }
        val quote = passenger.api.quotePoints(63.4303, 48.7088, 63.456, 48.894, "Усогорск", "Кослан")
        val orderId = passenger.api.createOrder(quote.getString("id")).getString("id")

        val driver = MarkApi()
        driver.setToken(driver.login(DEMO_PHONE, DEMO_PASSWORD).getString("token"))
        // The driver goes online next to the order pickup, so the next live read carries an offer
        // for this order.
        driver.driverOnline(63.431, 48.71)
        // The cars feed comes from the configured service's site root.
        assertTrue(passenger.api.availableCars().getJSONArray("cars").length() > 0)
        val offer = driver.driverLive().getJSONObject("offer")
        assertEquals(orderId, offer.getJSONObject("order").getString("id"))
        driver.acceptOffer(offer.getInt("id"))

        val live = passenger.api.orderLive(orderId)
        assertEquals("pickup", live.getString("phase"))
        assertNotNull(live.getJSONObject("driver").getString("name").takeIf { it.isNotBlank() })
        // The order is cancelled and the driver taken offline, so neither stays active for later
        // tests.
        driver.cancelOrder(orderId, "test over")
        driver.driverOffline()
    }
}
