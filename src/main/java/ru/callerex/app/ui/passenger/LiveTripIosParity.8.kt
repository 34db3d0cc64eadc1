/*
 * Builds private Compose pieces for a passenger's live-trip screen: a trip details card, a
 * tappable action chip and a rating-to-caption mapping. The details card holds no state of its
 * own. It renders the route and price from plain strings and leaves the support message to the
 * caller, reporting each edit through onSupportMessageChange and each send through onSendSupport.
 * The caller therefore owns both the text and the sending flag. Captions use markRoad, values use
 * markInk, and all text uses the markManrope font family.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

/**
 * Lays out the route, the price and the support form in one padded rounded card. The caller must
 * pass the latest supportMessage back in, because the field shows only the value it is given.
 */
@Composable
private fun DetailsBlockParity(
    fromAddress: String,
    toAddress: String,
    viaAddress: String,
    pricePrimary: String,
    priceSecondary: String,
    supportMessage: String,
    onSupportMessageChange: (String) -> Unit,
    isSupportSending: Boolean,
    onSendSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(markField, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Откуда", color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(fromAddress, color = markInk, fontFamily = markManrope, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Куда", color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(toAddress, color = markInk, fontFamily = markManrope, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The stop line appears only when viaAddress is not blank, so a string of only spaces is
        // treated as no stop.
        if (viaAddress.isNotBlank()) {
            Text(
                "Остановка: $viaAddress",
                color = markInk,
                fontFamily = markManrope,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Both price strings are shown as given on one line, joined by a middle dot, with no
        // formatting applied here.
        Text("$pricePrimary · $priceSecondary", color = markInk, fontFamily = markManrope, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("Цена зафиксирована", color = markRoad, fontFamily = markManrope, fontSize = 12.sp, fontWeight = FontWeight.Medium)

        Text("Поддержка", modifier = Modifier.padding(top = 6.dp), color = markInk, fontFamily = markManrope, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        BasicTextField(
            value = supportMessage,
            onValueChange = onSupportMessageChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(14.dp),
            textStyle = TextStyle(color = markInk, fontFamily = markManrope, fontSize = 15.sp),
            cursorBrush = SolidColor(markInk),
            decorationBox = { innerTextField ->
                Box {
                    // Placeholder shown while the message is empty
                    if (supportMessage.isEmpty()) {
                        // The placeholder check uses isEmpty, so typing a single space hides the
                        // placeholder even though the send button still treats that text as blank.
                        Text("Сообщение", color = markRoad, fontFamily = markManrope, fontSize = 15.sp)
                    }
                    // The inner field is drawn after the placeholder inside the same Box, so the
                    // cursor and the typed text sit on top of the placeholder.
                    innerTextField()
                }
            },
        )
        // The button is disabled while the message is blank or a send is in progress. This blocks
        // empty messages and repeated taps, but only if the caller sets isSupportSending during
        // the send.
        MarkPrimaryButton(
            "Написать",
            onClick = onSendSupport,
            enabled = supportMessage.isNotBlank() && !isSupportSending,
        )
    }
}

/**
 * The chip has a fixed height of 44 dp and the Surface handles the click. Its width comes from the
 * caller's modifier, and the label is centred within that width.
 */
@Composable
private fun ActionChipParity(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = markField,
        modifier = modifier.height(44.dp),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text(label, color = markInk, fontFamily = markManrope, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Maps a star rating to its caption. Any value outside 1 to 4, such as 0 or 6, gets the same
 * caption as 5.
 */
private fun ratingLabelParity(value: Int): String = when (value) {
    1 -> "Очень плохо"
    2 -> "Так себе"
    3 -> "Нормально"
    4 -> "Хорошо"
    5 -> "Отличная поездка"
    else -> "Отличная поездка"
}
