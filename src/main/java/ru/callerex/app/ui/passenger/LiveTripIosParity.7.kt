/*
 * Draws the passenger's post-trip rating card, switching between an editable mode and a locked
 * mode depending on whether `rating` is null. The caller owns both numbers: star taps report the
 * tapped index through `onRatingSelected`, and `value` is expected to come back as the pending
 * selection. `onSubmit` passes no argument, so the caller sends its own pending value. `isSending`
 * only disables the button and changes its label.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markRoad
import ru.callerex.app.ui.theme.MarkSoftLime

// Rating block: a prompt, five selectable stars, a rating label and a submit button.
// Once a rating has been given, the stars are locked and a thank-you message is shown.
@Composable
private fun RatingBlockParity(
    value: Int,
    rating: Int?,
    isSending: Boolean,
    onRatingSelected: (Int) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The confirmed rating takes priority over the pending one. For example, value 2 with rating 5
    // fills five stars, and value 0 with rating null fills none.
    val displayed = rating ?: value
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MarkSoftLime, RoundedCornerShape(24.dp))
            .padding(horizontal = if (rating != null) 14.dp else 12.dp)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The checkmark appears only in the locked state.
        if (rating != null) {
            Text("✓", color = markInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            text = if (rating != null) "Спасибо за оценку" else "Как прошла поездка?",
            color = markInk,
            fontSize = if (rating != null) 18.sp else 19.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = markManrope,
        )
        // The hint line shows only while no rating is confirmed.
        if (rating == null) {
            Text(
                text = "Оцените водителя — это займёт секунду",
                color = markRoad,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = markManrope,
                textAlign = TextAlign.Center,
            )
        }
        // A tile is drawn dark when its index is at most `displayed`. With displayed 3, tiles 1 to
        // 3 are dark and tiles 4 and 5 stay translucent white. Once rated, the Surface is disabled
        // and the onClick guard also drops taps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            (1..5).forEach { star ->
                Surface(
                    onClick = { if (rating == null) onRatingSelected(star) },
                    modifier = Modifier.size(44.dp),
                    enabled = rating == null,
                    shape = RoundedCornerShape(14.dp),
                    color = if (star <= displayed) markInk else Color.White.copy(alpha = 0.82f),
                ) {
                    RatingStarIcon(
                        star = star,
                        selected = star <= displayed,
                    )
                }
            }
        }
        // The label comes from `ratingLabelParity` for the same count that fills the stars.
        Text(
            text = ratingLabelParity(displayed),
            color = if (rating != null) markRoad else markInk,
            fontSize = 13.sp,
            fontWeight = if (rating != null) FontWeight.Bold else FontWeight.ExtraBold,
            fontFamily = markManrope,
        )
        // The button is removed after rating. While `isSending` is true it cannot be pressed, so
        // `onSubmit` cannot fire again until sending ends.
        if (rating == null) {
            MarkPrimaryButton(
                text = if (isSending) "Отправляем…" else "Отправить оценку",
                enabled = !isSending,
                onClick = onSubmit,
            )
        }
    }
}
