/*
 * Shows the field's digits, cut to ten, as "xxx xxx-xx-xx" while the stored text stays
 * unformatted. The offset mapping moves the cursor between digit positions and display positions
 * and clamps to both lengths.
 */
package ru.callerex.app.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Курсор в пределах «xxx xxx-xx-xx», позиция по цифрам как у [MarkPhone.formatNationalDisplay]. */
internal class NationalPhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val rest = text.text.filter { it.isDigit() }.take(10)
        val display = MarkPhone.formatNationalDisplay(rest)
        return TransformedText(
            AnnotatedString(display),
            object : OffsetMapping {
                // Each group boundary that is passed adds one separator, so digit offset 4 maps to
                // 5 and digit offset 7 maps to 9.
                override fun originalToTransformed(offset: Int): Int {
                    val o = offset.coerceIn(0, rest.length)
                    return when {
                        o <= 3 -> o
                        o <= 6 -> o + 1
                        o <= 8 -> o + 2
                        else -> o + 3
                    }.coerceAtMost(display.length)
                }

                // A cursor just after a separator maps back to the preceding digit: display
                // offsets 7 and 8 both give 6.
                override fun transformedToOriginal(offset: Int): Int {
                    val o = offset.coerceIn(0, display.length)
                    return when {
                        o <= 3 -> o
                        o <= 7 -> o - 1
                        o <= 10 -> o - 2
                        else -> o - 3
                    }.coerceIn(0, rest.length)
                }
            },
        )
    }
}
