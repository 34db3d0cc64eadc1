/*
 * Renders the passenger's cancel-order confirmation as a stateless Compose column. The caller owns
 * the reason text, the in-progress flag and the error message, and gets edits, close taps and
 * confirm taps back through callbacks. Typed text goes out through onReasonChange and only shows
 * once the caller passes it back as reason. While isCancelling is true, the confirm button is
 * disabled and shows a spinner, so further taps never reach onCancel.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markDanger
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

// Draws the cancel-order sheet: a title row with a close button,
// a hint line, an optional input field, an optional error line and a confirm button.
@Composable
internal fun CancelSheetParity(
    reason: String,
    canWriteReason: Boolean,
    onReasonChange: (String) -> Unit,
    isCancelling: Boolean,
    error: String?,
    onClose: () -> Unit,
    onCancel: () -> Unit,
) {
    // The keyboard and navigation-bar insets are applied before the fixed paddings. This lifts the
    // whole sheet above the keyboard while a reason is typed, and keeps the 18 dp sides and 28 dp
    // bottom on top of those insets.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all width the close button leaves free. The 44 dp button
            // stays pinned at the right edge, and a long title wraps instead of pushing it out.
            Text(
                text = "Отменить заказ?",
                modifier = Modifier.weight(1f),
                color = markInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = markManrope,
            )
            // The 44 dp circle minus 13 dp padding on each side leaves exactly 18 dp for the icon
            // (13 + 18 + 13 = 44).
            Surface(
                onClick = onClose,
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = markField,
            ) { ParityIcon(PassengerIconParity.Close, markInk, Modifier.padding(13.dp).size(18.dp)) }
        }
        Text(
            text = "Если машина уже подана, отмена может быть платной.",
            color = markRoad,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = markManrope,
        )
        // Without canWriteReason no field is drawn, and onReasonChange is never called from this
        // sheet.
        if (canWriteReason) {
            // The field is controlled. It always displays the reason parameter, so a caller that
            // ignores onReasonChange leaves the text unchanged.
            BasicTextField(
                value = reason,
                onValueChange = onReasonChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(markField, RoundedCornerShape(18.dp))
                        .padding(14.dp),
                textStyle =
                    TextStyle(
                        color = markInk,
                        fontSize = 15.sp,
                        fontFamily = markManrope,
                    ),
                cursorBrush = SolidColor(markInk),
                decorationBox = { inner ->
                    if (reason.isEmpty()) {
                        // The placeholder is drawn before inner() so it sits beneath the text
                        // layer. It vanishes once reason turns non-empty, which happens after the
                        // caller stores the first typed character.
                        Text("Причина", color = markRoad.copy(alpha = 0.70f), fontSize = 15.sp, fontFamily = markManrope)
                    }
                    inner()
                },
            )
        }
        // Null, empty and whitespace-only errors all hide the line, so the caller can clear it
        // either way.
        if (!error.isNullOrBlank()) Text(error, color = markDanger, fontSize = 12.sp, fontFamily = markManrope)
        Surface(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !isCancelling,
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, markDanger.copy(alpha = .24f)),
        ) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // The spinner replaces the label inside the fixed 56 dp button, so the sheet's
                // height does not change while cancelling.
                if (isCancelling) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = markDanger)
                else Text("Подтвердить отмену", color = markDanger, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope)
            }
        }
    }
}
