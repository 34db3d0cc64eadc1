/*
 * Under Robolectric, this test composes MarkLogo and a title inside MarkTheme and checks that both
 * are displayed. It then checks that the theme's colors match the app's color resources and that
 * the font and app-name resources resolve. The primary color is captured during composition and
 * compared afterwards.
 */
package ru.callerex.app.ui.theme

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.callerex.app.R

@RunWith(RobolectricTestRunner::class)
class MarkThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test fun themedScreenRendersWithPinnedResources() {
        // Set during composition; the node assertions below first let composition finish, so it
        // holds the theme's primary by the time it is compared.
        var primary = 0
        compose.setContent {
            MarkTheme {
                primary = MaterialTheme.colorScheme.primary.toArgb()
                Column {
                    MarkLogo()
                    Text("Куда поедем?", style = MaterialTheme.typography.titleLarge)
                }
            }
        }
        compose.onNodeWithContentDescription("MARK Такси").assertIsDisplayed()
        compose.onNodeWithText("Куда поедем?").assertIsDisplayed()

        val context: Context = ApplicationProvider.getApplicationContext()
        // ARGB ints are compared, so the alpha must match too.
        assertEquals(context.getColor(R.color.mark_accent), primary)
        assertEquals(context.getColor(R.color.mark_ink), markInk.toArgb())
        assertNotNull(context.resources.getFont(R.font.manrope_extrabold))
        assertEquals("MARK", context.getString(R.string.app_name))
    }
}
