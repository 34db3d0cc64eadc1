/*
 * Renders MarkLiveMapDemoScreen inside MarkTheme for a given mode string and checks which strip
 * shows. "DRIVER" gives the fare, the ETA and a navigation control. Any other string, here
 * lowercase "passenger", gives the passenger's trip text and brand logo, with no navigation
 * control.
 */
package ru.callerex.app.ui.map

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.callerex.app.ui.theme.MarkTheme

@RunWith(RobolectricTestRunner::class)
class MarkLiveMapDemoTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Each test composes the screen once, with only the mode string varying.
     */
    private fun show(mode: String) = compose.setContent { MarkTheme { MarkLiveMapDemoScreen(mode) } }

    @Test fun driverModeNavigatesWithTheEtaStrip() {
        show("DRIVER")
        compose.onNodeWithText("1 450 ₽ · перевод").assertExists()
        compose.onNodeWithText("9 мин").assertExists()
        compose.onNodeWithContentDescription("Навигация").assertExists()
    }

    @Test fun anyOtherModeShowsThePassengersTrip() {
        show("passenger")
        compose.onNodeWithText("В пути ещё 9 мин").assertExists()
        compose.onNodeWithContentDescription("MARK Такси").assertExists()
        compose.onNodeWithContentDescription("Навигация").assertDoesNotExist()
    }
}
