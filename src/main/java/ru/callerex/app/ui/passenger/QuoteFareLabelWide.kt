/*
 * A larger counterpart of the fare label with the same four looks; -1 means no cars. It uses the
 * same quoteFailed and farePulse states, read inside invoke so that changes to either trigger
 * recomposition.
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

// Высота 32 одинакова для всех 4 состояний.
internal class QuoteFareLabelWide(
    private val quoteFailed: MutableState<Boolean>,
    private val farePulse: State<Float>,
) {
    @Composable
operator fun invoke(integer: Int?) {
    // The Box height is fixed, so switching between the no-cars text, the dash, the placeholder
    // and the price does not shift the layout around it.
    Box(Modifier.height(32.dp), contentAlignment = Alignment.CenterStart) {
        when {
            integer == -1 -> Text(
                "Нет машин",
                fontFamily = markManrope,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // The failure dash appears only while no price is known. As soon as a non-null value
            // arrives, it takes priority over the flag.
            integer == null && quoteFailed.value -> Text(
                "—",
                fontFamily = markManrope,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // This is an 80 by 19 placeholder whose alpha follows farePulse. It is sized to sit
            // inside the 32 dp box in place of the 24 sp price text.
            integer == null -> Box(
                Modifier
                    .width(80.dp)
                    .height(19.dp)
                    .background(markInk.copy(alpha = farePulse.value), RoundedCornerShape(6.dp)),
            )
            else -> Text(
                "${integer / 100} ₽",
                fontFamily = markManrope,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
}
