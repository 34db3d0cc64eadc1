/*
 * The Settings account page: name, e-mail, the car skin drawn on the map and a new password
 * (typed twice, with one show/hide toggle for both), saved through saveAccountSettings. In driver
 * mode it adds the vehicle form (loadDriverVehicle, submitVehicle). At the bottom the account can
 * be deleted through SessionViewModel.deleteAccount.
 */
package ru.callerex.app.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.clickable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.map.MarkLiveMapArt
import ru.callerex.app.ui.theme.MarkPrimaryButton
import ru.callerex.app.ui.theme.markField
import ru.callerex.app.ui.theme.markInk
import ru.callerex.app.ui.theme.markManrope

/** The skins MarkLiveMapArt draws the car with. */
private val carSkins = (1..10).map { "skin_%02d".format(it) }

@Composable
internal fun SettingsPage(session: SessionViewModel, onBack: () -> Unit) {
    // Launches from the save button and the delete flow run in this scope and end when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The name starts from the session's display name, so the field is already filled while the
    // settings request is running.
    val name = remember { mutableStateOf(session.displayName) }
    val email = remember { mutableStateOf("") }
    // The skin starts at whatever normalizedSkin returns for no skin. It is replaced once the
    // service reports the stored skin.
    val selectedSkin = remember { mutableStateOf(MarkLiveMapArt.normalizedSkin(null)) }
    val password = remember { mutableStateOf("") }
    val password2 = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }

    // When the load succeeds it overwrites the fields. optString's fallback keeps the current name
    // if the answer has no "name" key. A missing "map_car_skin" reaches normalizedSkin as "".
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { session.api.accountSettings() } }
            .onSuccess {
                name.value = it.optString("name", name.value)
                email.value = it.optString("email")
                selectedSkin.value = MarkLiveMapArt.normalizedSkin(it.optString("map_car_skin"))
            }
            .onFailure { notice.value = it.message ?: "Не удалось загрузить настройки" }
    }
    // A deleted account logs the session out; the page then has nothing left to show.
    LaunchedEffect(session.loggedIn) { if (!session.loggedIn) onBack() }

    SettingsField(name, "Имя")
    SettingsField(email, "Почта")
    SectionTitle("Машина на карте")
    // The skin row scrolls sideways when it is wider than the screen. clickable comes before the
    // inner padding, so the whole 56 dp tile takes the tap. The border is drawn only around the
    // skin that is currently selected.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        carSkins.forEach { skin ->
            Image(
                painterResource(MarkLiveMapArt.skinResource(skin)),
                contentDescription = skin,
                modifier = Modifier
                    .size(56.dp)
                    .background(markField, RoundedCornerShape(14.dp))
                    .border(2.dp, if (selectedSkin.value == skin) markInk else Color.Transparent, RoundedCornerShape(14.dp))
                    .clickable { selectedSkin.value = skin }
                    .padding(6.dp),
            )
        }
    }
    // One toggle drives both password fields, because both fields below are given the same
    // passwordVisible state.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SectionTitle("Новый пароль", Modifier.weight(1f))
        TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) { PasswordToggleLabel(passwordVisible) }
    }
    SettingsField(password, "Новый пароль", passwordVisible)
    SettingsField(password2, "Повторите пароль", passwordVisible)
    // The button is disabled while saving holds true. saving is passed into saveAccountSettings
    // together with the field states, which it reads to save and uses to report through notice.
    MarkPrimaryButton("Сохранить", enabled = !saving.value) {
        scope.launch { saveAccountSettings(saving, session, name, email, selectedSkin, password, password2, notice) }
    }
    AccountNotice(notice.value)

    // The vehicle form is added only for the exact role "DRIVER".
    if (session.role == "DRIVER") VehicleForm(session)

    SectionTitle("Удаление аккаунта")
    // The button does not wait for a result. Any failure appears through session.error below, and
    // a completed logout closes the page through the loggedIn effect.
    MarkPrimaryButton("Удалить аккаунт", danger = true) { session.deleteAccount() }
    // A null session error becomes "", which AccountNotice hides.
    AccountNotice(session.error.orEmpty())
}

@Composable
private fun VehicleForm(session: SessionViewModel) {
    // The vehicle fields start blank and are filled by loadDriverVehicle once it answers. On
    // failure they stay blank and the notice explains why.
    val scope = rememberCoroutineScope()
    val vehicleModel = remember { mutableStateOf("") }
    val vehiclePlate = remember { mutableStateOf("") }
    val vehicleYear = remember { mutableStateOf("") }
    val vehicleStatus = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { loadDriverVehicle(session) } }
            .onSuccess {
                vehicleModel.value = it.optString("make_model")
                vehiclePlate.value = it.optString("plate")
                vehicleYear.value = it.optString("model_year")
                vehicleStatus.value = it.optString("status_label")
            }
            .onFailure { notice.value = it.message ?: "Не удалось загрузить автомобиль" }
    }
    SectionTitle("Автомобиль")
    // The review status line appears only when the service gave a non-blank status_label.
    if (vehicleStatus.value.isNotBlank()) Text(vehicleStatus.value, color = markInk, fontSize = 13.sp)
    SettingsField(vehicleModel, "Марка и модель")
    SettingsField(vehiclePlate, "Госномер")
    SettingsField(vehicleYear, "Год выпуска")
    // submitVehicle receives the status and notice states along with the three fields, so the
    // outcome of the submission can show up in this form.
    MarkPrimaryButton("Отправить на проверку", filled = false) {
        scope.launch { submitVehicle(session, vehicleModel, vehiclePlate, vehicleYear, vehicleStatus, notice) }
    }
    AccountNotice(notice.value)
}

/**
 * Padding is chained after the caller's modifier, so a weight passed in still applies in the
 * password row.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 8.dp),
        color = markInk,
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = markManrope,
    )
}

/** A secret field is masked unless visible holds true. */
@Composable
private fun SettingsField(value: MutableState<String>, label: String, visible: MutableState<Boolean>? = null) {
    // When no visible state is passed, the field is never masked. Masked fields follow the shared
    // toggle on every recomposition.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible == null || visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}
