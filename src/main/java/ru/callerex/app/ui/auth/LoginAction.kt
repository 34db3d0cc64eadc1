/*
 * Runs one step of the auth form chosen by mode, reading and writing the Compose state holders it
 * is given. Recovery is a chain: Recover stores a token and moves to RecoverCode, which stores a
 * grant and moves to RecoverPassword, which completes recovery, logs in and returns to Login. busy
 * stays true for the whole call.
 */
package ru.callerex.app.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

private suspend fun runLoginAction(
  session: SessionViewModel,
  busy: MutableState<Boolean>,
  localError: MutableState<String?>,
  mode: MutableState<LoginMode>,
  phone: MutableState<String>,
  password: MutableState<String>,
  password2: MutableState<String>,
  email: MutableState<String>,
  recoverToken: MutableState<String>,
  code: MutableState<String>,
  recoverGrant: MutableState<String>,
) {
  // Both local and session errors are cleared first so a message from an earlier attempt does not
  // linger.
  busy.value = true
  localError.value = null
  session.error = null
  try {
    when (mode.value) {
      LoginMode.Login -> {
        val api = MarkPhone.apiValue(phone.value)
        // A result of just "+7" is treated as an empty phone.
        if (api == "+7" || password.value.isEmpty()) {
          localError.value = "Введите телефон или почту и пароль."
        } else {
          session.login(api, password.value)
        }
      }
      LoginMode.Register -> {
        if (password.value != password2.value) {
          localError.value = "Пароли не совпадают."
        } else {
          session.register(
            MarkPhone.apiValue(phone.value),
            email.value,
            password.value,
          )
        }
      }
      LoginMode.Recover -> {
        val response =
          withContext(Dispatchers.IO) {
            session.api.recoverStart(MarkPhone.apiValue(phone.value), email.value)
          }
        // A missing key makes getString throw, so mode stays Recover and the message is shown.
        recoverToken.value = response.getString("token")
        mode.value = LoginMode.RecoverCode
      }
      LoginMode.RecoverCode -> {
        val response =
          withContext(Dispatchers.IO) {
            session.api.recoverVerify(recoverToken.value, code.value)
          }
        recoverGrant.value = response.getString("grant")
        // Cleared so the new-password step starts with empty fields.
        password.value = ""
        password2.value = ""
        mode.value = LoginMode.RecoverPassword
      }
      LoginMode.RecoverPassword -> {
        if (password.value != password2.value) {
          localError.value = "Пароли не совпали."
        } else {
          withContext(Dispatchers.IO) {
            session.api.recoverComplete(
              recoverGrant.value,
              password.value,
              password2.value,
            )
          }
          // Logs in right away with the new password, using the phone still held in state.
          session.login(MarkPhone.apiValue(phone.value), password.value)
          mode.value = LoginMode.Login
        }
      }
    }
  } catch (e: Exception) {
    // Every failure, including network and JSON errors, ends up here; a null message leaves
    // localError null.
    localError.value = e.message
  } finally {
    busy.value = false
  }
}
