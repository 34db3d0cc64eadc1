/*
 * Builds the body of a payment-method bottom sheet: a title row with a round dismiss button, one
 * tappable row per method and a save button. The sheet holds no state of its own. The caller
 * passes the selected code and receives it back through onSelect, then commits it with onSave.
 * While isSaving is true the button is disabled and shows a saving label. Each row's icon comes
 * from PaymentMethodIconParity, as text for transfer and as a canvas drawing for cash.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markSteel

@Composable
private fun DismissRoundButtonParity(onClick: () -> Unit, sizeDp: Int) {
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = markField, modifier = Modifier.size(sizeDp.dp)) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("✕", color = markSteel, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        }
    }
}

@Composable
private fun PaymentSheetParity(
    selected: String, onSelect: (String) -> Unit,
    onSave: () -> Unit, onDismiss: () -> Unit, isSaving: Boolean,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp)
            .padding(bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, true) makes the title fill the width left over, which pushes the dismiss
            // button to the right edge.
            Text("Способ оплаты", color = markInk, fontFamily = markManrope, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, modifier = Modifier.weight(1f, true))
            // iOS sheet — с кнопкой-крестиком в правом верхнем углу (dismiss).
            DismissRoundButtonParity(onDismiss, 44)
        }
        // Each Triple is destructured into code, title and subtitle. Only code leaves the sheet,
        // through onSelect, and it is also compared with selected.
        for ((code, title, subtitle) in listOf(
            Triple("CASH", "Наличные", "Водителю после поездки"),
            Triple("DRIVER_TRANSFER", "Перевод водителю", "По номеру телефона водителя"),
        )) {
            // Tapping a row only reports the code. Nothing is committed until onSave runs.
            Surface(onClick = { onSelect(code) }, shape = RoundedCornerShape(18.dp), color = markField) {
                Row(
                    Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every code except DRIVER_TRANSFER gets the cash icon, so a new method added
                    // to the list would show the banknote drawing.
                    PaymentMethodIconParity(code == "DRIVER_TRANSFER")
                    Column(Modifier.weight(1f)) {
                        Text(title, color = markInk, fontFamily = markManrope, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text(subtitle, color = markSteel, fontSize = 13.sp)
                    }
                    // The checkmark needs an exact string match, so a selected value that matches
                    // neither code leaves every row unmarked.
                    if (code == selected) {
                        Text("✓", color = markInk, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                }
            }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
        // Disabling the button while isSaving is true blocks repeated taps, and the label swap
        // shows that the save is in progress.
        MarkPrimaryButton(text = if (isSaving) "Сохраняем…" else "Готово", enabled = !isSaving, onClick = onSave)
    }
}

@Composable
private fun PaymentMethodIconParity(isTransfer: Boolean) {
    if (isTransfer) {
        // The 28 dp width matches the canvas width, so the titles in both rows start at the same x
        // position.
        Text("↔", color = markInk, fontWeight = FontWeight.Medium, fontSize = 23.sp, textAlign = TextAlign.Center, modifier = Modifier.width(28.dp))
    } else {
        // The outer rectangle covers the full 28×22 dp. The inner one is inset 3 dp on each side,
        // so it is 22×16 dp. A 4 dp circle sits at the center.
        Canvas(Modifier.size(28.dp, 22.dp)) {
            // пиктограмма «купюра»
            val st = Stroke(width = 1.5.dp.toPx())
            drawRoundRect(markInk, topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(2.dp.toPx()), style = st)
            drawRoundRect(markInk, topLeft = Offset(3.dp.toPx(), 3.dp.toPx()), size = Size(size.width - 6.dp.toPx(), size.height - 6.dp.toPx()),
                cornerRadius = CornerRadius(1.dp.toPx()), style = st)
            drawCircle(markInk, radius = 4.dp.toPx(), center = center, style = st)
        }
    }
}
