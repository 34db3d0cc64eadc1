/*
 * A composable fare label that turns a nullable price, plus two states owned by the caller, into
 * one of four looks. Because quoteFailed and farePulse are read inside invoke, the label
 * recomposes when either of them changes. This keeps the failure flag and the pulse animation
 * outside the label, so one pair of states can drive several labels.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope

// Состояния: null+quoteFailed → "—"; null без ошибки → кость (farePulse); -1 → "Нет машин"; иначе "N ₽".
internal class QuoteFareLabel(
    private val quoteFailed: MutableState<Boolean>,
    private val farePulse: State<Float>,
) {
    @Composable
operator fun invoke(integer: Int?) {
    // Высота 22 — и для текста, и для кости.
    Box(Modifier.height(22.dp), contentAlignment = Alignment.CenterStart) {
        // Branch order matters here. The -1 case comes first, and the failure check must come
        // before the plain null case, or a failed quote would keep showing the pulsing
        // placeholder. In the price branch, integer division drops the remainder, so 12345 is
        // shown as "123 ₽".
        when {
            integer == -1 -> Text(
                "Нет машин",
                fontFamily = markManrope,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            // quoteFailed is checked only when integer is null. A price that arrives while the
            // flag is still set is shown as a normal price.
            integer == null && quoteFailed.value -> Text(
                "—",
                fontFamily = markManrope,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The placeholder's alpha is taken from farePulse on every recomposition, so an
            // animated value makes it fade in and out.
            integer == null -> Box(
                Modifier
                    .width(47.dp)
                    .height(13.dp)
                    .background(markInk.copy(alpha = farePulse.value), RoundedCornerShape(5.dp)),
            )
            else -> Text(
                "${integer / 100} ₽",
                fontFamily = markManrope,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
}
