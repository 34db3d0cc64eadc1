/*
 * Tests MarkDrawer's rows and callbacks for a guest, a signed-in passenger and a driver, using
 * sessions started against TestHost. The session and role are held in Compose state, so
 * reassigning them recomposes the same drawer. Callbacks are plain counters or page setters, so
 * each test checks which callback a tap fires. The last test puts AccountScreen under the drawer
 * to follow a row through to the page it opens.
 */
package ru.callerex.app.ui.navigation

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.callerex.app.SessionViewModel
import ru.callerex.app.TestHost
import ru.callerex.app.ui.account.AccountScreen
import ru.callerex.app.ui.account.awaitText
import ru.callerex.app.ui.account.click
import ru.callerex.app.ui.account.passenger

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MarkDrawerTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * TestHost is started before every test, ahead of any SessionViewModel being built.
     */
    @Before fun host() { TestHost.start() }

    private fun rows(vararg titles: String) = titles.forEach { compose.onNodeWithText(it).assertExists() }
    private fun noRows(vararg titles: String) = titles.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    @Test fun rowsFollowTheSignedInRole() {
        val guest = SessionViewModel(app)
        // The demo account's login runs to completion before the drawer is composed.
        val demo = SessionViewModel(app).also { runBlocking { it.login(TestHost.DEMO_PHONE, TestHost.DEMO_PASSWORD) } }
        // Holding the session–role pair in state lets the test switch the signed-in user and the
        // role without setting the content again.
        var shown by mutableStateOf(guest to "PASSENGER")
        compose.setContent {
            MarkDrawer(true, shown.first, shown.second, onClose = {}, onLogin = {}, onNavigate = {}, onSwitchRole = {})
        }
        // A guest sees only general rows and the switch to driver sign-in.
        rows("Информация", "Войти как водитель")
        noRows("Поездки", "Настройки")

        shown = demo to "PASSENGER"
        compose.waitForIdle()
        // Signed in as passenger: payment, trips, support and settings appear, but driver
        // statistics do not.
        rows("Способ оплаты", "Поездки", "Поддержка", "Информация", "Настройки", "Войти как водитель")
        noRows("Статистика")

        shown = demo to "DRIVER"
        compose.waitForIdle()
        // As driver, shift and statistics replace the passenger rows, and the last row offers a
        // return to ordering a taxi.
        rows("Смена", "Статистика", "Поддержка", "Информация", "Настройки", "Вернуться к заказу такси")
        noRows("Способ оплаты", "Поездки")
    }

    @Test fun theCloseSignInAndSignOutButtonsDoWhatTheySay() {
        // State-backed, so swapping in a signed-in passenger later recomposes the drawer with a
        // sign-out button.
        var session by mutableStateOf(SessionViewModel(app))
        var closes = 0
        var logins = 0
        compose.setContent {
            MarkDrawer(true, session, "PASSENGER", onClose = { closes++ }, onLogin = { logins++ }, onNavigate = {}, onSwitchRole = {})
        }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // The dimmed strip beside the sheet closes it too.
        compose.onRoot().performTouchInput { click(Offset(width - 8f, centerY)) }
        compose.click("Войти")
        // The close button and the dimmed strip count as two closes. "Войти" calls only onLogin,
        // so after three taps closes is 2 and logins is 1.
        assertEquals(2 to 1, closes to logins)

        session = passenger(app)
        compose.click("Выйти")
        // Signing out also calls onLogin, raising the count from 1 to 2, and leaves the session
        // signed out.
        assertEquals(2, logins)
        assertFalse(session.loggedIn)
    }

    @Test fun aRowOpensItsPageAndClosesTheDrawer() {
        val session = passenger(app)
        var open by mutableStateOf(true)
        var page by mutableStateOf<AppPage?>(null)
        compose.setContent {
            // The page is drawn beneath the drawer in the same Box, so the page that opens can be
            // checked once the drawer closes.
            Box {
                page?.let { AccountScreen(it, session, onBack = { page = null }, onOpenPage = { next -> page = next }) }
                MarkDrawer(open, session, "PASSENGER", onClose = { open = false }, onLogin = {},
                    onNavigate = { page = it }, onSwitchRole = {})
            }
        }
        compose.click("Поездки")
        // One tap both sets the page and closes the drawer.
        assertEquals(AppPage.Trips, page)
        assertFalse(open)
        // The trips page loads and shows its empty-state text.
        compose.awaitText("Поездок пока нет")
    }
}
