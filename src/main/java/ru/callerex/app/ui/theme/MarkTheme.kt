/*
 * Defines the brand palette, the Manrope font family, gradient brushes and the Material 3 theme
 * built from them. The colors feed a light color scheme. markText gives every typography style the
 * ink color and Manrope. MarkTheme applies both through MaterialTheme, while screens can still use
 * the constants and markText directly.
 */
package ru.callerex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.callerex.app.R

val markAccent = Color(0xFFDFFC4D)
val markInk = Color(0xFF1E2329)
val MarkMist = Color(0xFFF2FBC9)
val MarkMapWash = Color(0xFFE7EEF2)
val markRoad = Color(0xFF66717C)
val markField = Color(0xFFF3F5F7)
val MarkBorder = Color(0xFFE5E8ED)
val markSecondary = Color(0xFFA8B4C2)
val MarkSoftLime = Color(0xFFF7FCE4)
val markDanger = Color(0xFFB42318)
val markWarn = Color(0xFFB86E00)
val markWarnBg = Color(0xFFFFF6E8)
val markHairline = Color(0xFFE5E8ED)
val markInkSoft = Color(0xFF4B5561)
val markTextOnAccent = Color(0xFFFFFFFF)
val markSteel = Color(0xFF8A96A3)
val MarkMute = Color(0xFF98A2AD)
val SkyButton = Color(0xFF3A9BF0)
val CommentSheetText = Color(0xFF1E2329)
val CommentSheetSub = Color(0xFF7D8894)

/** Основной шрифт. */
val markManrope = FontFamily(
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_medium, FontWeight.Normal),
    Font(R.font.manrope_bold, FontWeight.SemiBold),
    Font(R.font.manrope_extrabold, FontWeight.Bold),
    Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
    Font(R.font.manrope_extrabold, FontWeight.Black),
)

/**
 * No start or end is given, so linearGradient runs diagonally from the top-left to the
 * bottom-right of the drawn area.
 */
val MarkBrandCanvas = Brush.linearGradient(
    listOf(markAccent, Color(0xFFEDFF8C), MarkMist),
)

val MarkSplashCanvas = Brush.linearGradient(
    listOf(Color(0xFFF5FFC5), markAccent, Color(0xFFCFEF31)),
)

/**
 * Only a light scheme exists, and roles not set here keep the Material 3 defaults.
 */
private val colors: ColorScheme = lightColorScheme(
    primary = markAccent,
    onPrimary = markInk,
    secondary = markRoad,
    background = MarkMist,
    onBackground = markInk,
    surface = Color.White,
    onSurface = markInk,
    error = markDanger,
)

/**
 * Each style goes through markText, so titleLarge is 18 sp ExtraBold Manrope in ink.
 */
private val typography = Typography(
    displayLarge = markText(48, FontWeight.Black),
    headlineLarge = markText(28, FontWeight.ExtraBold),
    headlineMedium = markText(22, FontWeight.ExtraBold),
    titleLarge = markText(18, FontWeight.ExtraBold),
    titleMedium = markText(16, FontWeight.SemiBold),
    bodyLarge = markText(16, FontWeight.Medium),
    bodyMedium = markText(14, FontWeight.Medium),
    labelLarge = markText(13, FontWeight.Bold),
    labelSmall = markText(11, FontWeight.Bold),
)

/**
 * The weight defaults to Medium, which resolves to the manrope_medium file.
 */
fun markText(size: Int, weight: FontWeight = FontWeight.Medium) = TextStyle(
    color = markInk,
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = markManrope,
)

@Composable
fun MarkTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
