/*
 * Renders a labelled single-line input that holds a phone number or, when mode is EITHER, an email
 * address. The parent owns the text: every edit goes out through onValueChange and comes back as
 * value, so the field only ever shows what the caller stored. The only local state is emailMode,
 * and the label, "+7" badge, keyboard type, visual transformation and placeholder are all derived
 * from it. In phone mode the stored value is always "+7" followed by up to ten digits, while the
 * editable text is only the part returned by MarkPhone.national.
 */
package ru.callerex.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope
import ru.callerex.app.ui.theme.markRoad

@Composable
fun MarkPhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    mode: MarkPhone.Mode,
    label: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    // Режим почты включается кнопкой справа или вводом, похожим на адрес (только в режиме EITHER).
    // Иначе поле — телефон: принимаются только цифры номера после +7.
    var emailMode by remember(mode) {
        // The remember is keyed on mode, so a new value from the parent never resets this flag;
        // only a change of mode recomputes it. The flag starts true only in EITHER mode when the
        // incoming value already passes MarkPhone.isEmailish.
        mutableStateOf(mode == MarkPhone.Mode.EITHER && MarkPhone.isEmailish(value))
    }
    val national = if (emailMode) "" else MarkPhone.national(value)
    // In phone mode the editable text excludes the prefix, so the "next" seen by the change
    // handler below is national text, not the stored "+7…" string.
    val fieldValue = if (emailMode) value else national
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = markRoad, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 54.dp).background(markField, RoundedCornerShape(16.dp)).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!emailMode) {
                Text(
                    "+7", color = markInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = markManrope,
                    modifier = Modifier.background(Color.White, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
                )
                Spacer(Modifier.width(8.dp))
            }
            // The change handler checks its cases in order. Email-like input switches to email
            // mode even while in phone mode. Once in email mode, text passes through unchanged.
            // Otherwise the text is reduced to digits.
            BasicTextField(
                value = fieldValue,
                onValueChange = { next ->
                    when {
                        // ввод похож на почту — поле переключается в почтовый режим
                        mode == MarkPhone.Mode.EITHER && MarkPhone.isEmailish(next) -> {
                            // The flag is set before the value is reported, so the next
                            // recomposition already uses the email keyboard and no phone
                            // transformation.
                            emailMode = true
                            onValueChange(next)
                        }
                        emailMode -> onValueChange(next)
                        else -> {
                            // телефон: только цифры, не больше 10, с префиксом +7
                            val digits = MarkPhone.national(next)
                            // A pasted full number such as "8 912 345-67-89" loses its leading 8
                            // or 7 first. An empty result stores "+7" rather than "", so the phone
                            // value always keeps its prefix.
                            onValueChange(if (digits.isNotEmpty()) "+7$digits" else "+7")
                        }
                    }
                },
                modifier = Modifier.weight(1f).then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
                textStyle = TextStyle(color = markInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = markManrope),
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (emailMode) KeyboardType.Email else KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
                visualTransformation = if (emailMode) VisualTransformation.None else NationalPhoneVisualTransformation(),
                cursorBrush = SolidColor(markInk),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // In phone mode, a stored value of just "+7" gives an empty national part,
                        // so the placeholder shows.
                        if (fieldValue.isEmpty()) {
                            Text(
                                if (emailMode) "name@mail.ru" else "900 000-00-00",
                                color = markRoad, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = markManrope,
                            )
                        }
                        // The inner field is drawn after the placeholder, so the text and cursor
                        // sit on top of it.
                        inner()
                    }
                },
            )
            // The toggle exists only in EITHER mode; in any other mode the field stays a phone
            // field.
            if (mode == MarkPhone.Mode.EITHER) {
                TextButton(
                    onClick = {
                        if (emailMode) {
                            emailMode = false
                            // Switching to phone stores "+7", putting the value straight into
                            // phone form instead of leaving email text behind.
                            onValueChange("+7")
                        } else {
                            emailMode = true
                            // Switching to email clears the number so that no phone digits remain
                            // in the email field.
                            onValueChange("")
                        }
                    },
                ) {
                    Text(
                        if (emailMode) "Телефон" else "Почта",
                        color = markRoad, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = markManrope,
                    )
                }
            }
        }
    }
}
