/*
 * Draws the driver section of a live passenger trip as Compose cards: a small pill badge, a
 * generic card with title, badge, details and an optional action, and a driver info card built
 * from an IntercityDriverProfile. The info card takes a nullable profile and swaps in placeholder
 * texts while no driver is known, so it can be shown before assignment. Every text uses
 * markManrope and the markInk, markRoad, markField and markAccent theme colors. No state is held
 * here; each composable redraws from its arguments.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

// ── iOS-parity driver block ───────────────────────────

@Composable
private fun DriverBadgeParity(label: String, modifier: Modifier = Modifier) {
    // Corners of 99.dp are larger than half of any single-line pill height, so the shape draws as
    // a capsule. Padding comes last in the chain so the background and border cover the padded
    // area too.
    Text(
        text = label,
        modifier = modifier
            .background(Color(0x1454BD88), RoundedCornerShape(99.dp))
            .border(1.dp, Color(0x6654BD88), RoundedCornerShape(99.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Color(0xFF008A52),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = markManrope
    )
}

/**
 * Each of badge, details and actionText is optional: a blank string hides its element rather than
 * showing an empty box.
 */
@Composable
private fun DriverCardParity(
    title: String,
    badge: String,
    details: String,
    actionText: String,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(markField, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The text column takes weight(1f), so it fills whatever width the action button leaves
        // and long titles wrap instead of pushing the button off the card.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = markInk,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = markManrope
                )
                if (badge.isNotBlank()) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .background(markField, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = markInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = markManrope
                    )
                }
                if (details.isNotBlank()) {
                    Text(
                        text = details,
                        color = markRoad,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = markManrope
                    )
                }
            }
            // onAction receives the action text itself, so one callback can tell apart cards that
            // carry different actions.
            if (actionText.isNotBlank()) {
                // RoundedCornerShape(50) takes a percent, giving a capsule whatever the button's
                // height.
                Surface(
                    onClick = { onAction(actionText) },
                    shape = RoundedCornerShape(50),
                    color = markAccent
                ) {
                }
            }
        }
    }
}

@Composable
private fun DriverInfoCardParity(
    profile: IntercityDriverProfile?,
    modifier: Modifier = Modifier
) {
    // The Surface supplies the shadow and clipping shape, and the inner Column paints a
    // white-to-markField vertical gradient within that shape.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.White, markField)))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Водитель",
                        color = markRoad,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = markManrope
                    )
                    // A null profile shows the "being assigned" placeholder in place of the name.
                    Text(
                        text = profile?.fullName ?: "Назначается",
                        color = markInk,
                        fontSize = 19.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = markManrope
                    )
                    // A null rating and a rating of zero or below are treated alike and show the
                    // "rating coming soon" text. A positive value is rounded to one decimal, e.g.
                    // 4.86 becomes "★ 4.9", with the decimal separator following the
                    // PASSENGER_LOCALE locale.
                    val rating = profile?.rating
                    Text(
                        text = if (rating != null && rating > 0f) {
                            "★ ${String.format(Locale.forLanguageTag(PASSENGER_LOCALE), "%.1f", rating)}"
                        } else {
                            "Рейтинг скоро появится"
                        },
                        color = markRoad,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = markManrope
                    )
                }
                // End alignment keeps the car line and the plate flush right, even when one is
                // shorter than the other.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = profile.makeModelLine(),
                        color = markInk,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = markManrope
                    )
                    Text(
                        text = profile?.plateNumber ?: "номер назначается",
                        color = markRoad,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = markManrope
                    )
                }
            }
        }
    }
}

/**
 * Returns an empty string for a null profile, because let is skipped and orEmpty replaces the
 * null. If both make and model are blank it returns the generic car word. Otherwise it joins them
 * with a space and trims, so make "A" with a blank model gives "A", not "A ".
 */
private fun IntercityDriverProfile?.makeModelLine(): String =
    this?.let { profile ->
        if (profile.make.isBlank() && profile.model.isBlank()) "Автомобиль"
        else "${profile.make} ${profile.model}".trim()
    }.orEmpty()
