/*
 * Draws the label of the picker's "Готово" button in a full-size circular box. Both the background
 * brush and the text colour are read from pickerReadyState, so the button switches between its
 * bright and muted look whenever that state changes.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markAccent
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope

/** Содержимое кнопки «Готово»: яркий градиент, когда точка выбрана, иначе приглушённый. */
internal class ReadyButtonContent(
    private val pickerReadyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
                Box(Modifier.fillMaxSize().background(
                if (pickerReadyState.value) {
                    // In the ready state the background is a three-stop gradient with markAccent
                    // in the middle.
                    Brush.linearGradient(listOf(Color(0xFFE8FF68), markAccent, Color(0xFFCCE83A)))
                } else {
                    // A gradient made of one colour twice gives a flat fill, and it keeps the
                    // background a Brush in both branches.
                    Brush.linearGradient(listOf(Color(0xFFEDF5CC), Color(0xFFEDF5CC)))
                },
                CircleShape,
            ), Alignment.Center) {
                    // The text colour follows the same flag: markInk on the bright gradient, a
                    // fixed muted colour otherwise.
                    Text(
                        "Готово",
                        color = if (pickerReadyState.value) markInk else Color(0xFF7A8561),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = markManrope,
                    )
                }
    }
}
