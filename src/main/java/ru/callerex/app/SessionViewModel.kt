/*
 * Holds the signed-in session as observable Compose state and keeps the token, district, payment
 * flag, push token and per-account mode in one preferences store. On creation it launches
 * bootstrap. When a token is stored, bootstrap loads the profile, roles, any active passenger
 * order, driver tracking and the payment setting, and logs out if that loading throws. Login and
 * registration both go through applyAuth. Every profile load ends in applyIdentity, which picks
 * the current mode. Network calls run inside withContext(Dispatchers.IO).
 */
package ru.callerex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.location.DriverLocationService
import ru.callerex.app.network.MarkApi
import ru.callerex.app.ui.auth.MarkPhone

/**
 * Сессия и режим. PASSENGER — базовый режим для первых входов;
 * водитель выбирает DRIVER только если у аккаунта есть эта роль.
 *
 * Регион по умолчанию — Удорский.
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = securePreferences(app)

    /**
     * Built with the stored token so bootstrap requests carry it; later changes reach it through
     * setToken, while push calls build their own MarkApi with a captured token.
     */
    val api = MarkApi(prefs.getString("token", null))

    /**
     * Each new registration joins the previous job, and logout joins the last one, so register and
     * unregister calls reach the server in call order.
     */
    private var pushRegistrationJob: Job? = null

    var token by mutableStateOf<String?>(prefs.getString("token", null)); private set
    var role by mutableStateOf("PASSENGER"); private set
    /**
     * Always filtered to PASSENGER and DRIVER; any other server role is dropped.
     */
    var roles by mutableStateOf<List<String>>(emptyList()); private set
    var userId by mutableStateOf<Int?>(null); private set
    var phone by mutableStateOf(""); private set
    var displayName by mutableStateOf(""); private set
    /**
     * Publicly settable so the UI can clear it; holds the message of the last failed login,
     * registration, profile refresh or deletion.
     */
    var error by mutableStateOf<String?>(null)
    /**
     * Set once at the end of bootstrap, whether loading succeeded or not.
     */
    var ready by mutableStateOf(false); private set
    // Истинно, пока применяется результат входа или регистрации.
    var authTransitioning by mutableStateOf(false); private set
    // Активный заказ пассажира.
    var passengerOrderId: String? by mutableStateOf<String?>(null)
    // Предпочтительный способ оплаты, true = наличные. Локальная копия
    // серверной настройки account_settings, синхронизируется при старте.
    var paymentCash by mutableStateOf(prefs.getBoolean(PAYMENT_CASH_KEY, true)); private set
    var districtCode by mutableStateOf(prefs.getString("district", "udorsky") ?: "udorsky"); private set

    init {
        viewModelScope.launch { bootstrap() }
    }

    /**
     * True for any non-blank token, even before bootstrap has checked it.
     */
    val loggedIn get() = !token.isNullOrBlank()

    fun setDistrict(code: String) {
        // Rejects codes other than moscow and udorsky, and skips the write when the district is
        // unchanged.
        if (code != "moscow" && code != "udorsky" || districtCode == code) return
        districtCode = code
        prefs.edit().putString("district", code).apply()
    }

    private suspend fun bootstrap() {
        val start = System.currentTimeMillis()
        try {
            if (!token.isNullOrBlank()) {
                try {
                    // Any exception not wrapped in runCatching, from here until tracking is
                    // restored, reaches the logout below and clears the stored token.
                    val me = withContext(Dispatchers.IO) { api.me() }
                    roles = MarkApi.rolesOf(me).filter { it == "PASSENGER" || it == "DRIVER" }
                    // The id is passed only when present, because optInt returns 0 for a missing
                    // key.
                    applyIdentity(me.optInt("id").takeIf { me.has("id") }, me.optString("role", "PASSENGER"))
                    // Пассажир мог остаться в активном заказе — запоминаем его id.
                    if (role == "PASSENGER") {
                        // A failed request leaves passengerOrderId unchanged. Otherwise the id
                        // comes from a top-level id or a nested order.id, and a blank result
                        // clears it.
                        runCatching { withContext(Dispatchers.IO) { api.activeOrder() } }
                            .getOrNull()?.let { order ->
                                val id = order.optString("id").ifBlank { order.optJSONObject("order")?.optString("id") ?: "" }
                                passengerOrderId = id.takeIf { it.isNotBlank() }
                            }
                    }
                    phone = me.optString("phone")
                    displayName = me.optString("display_name").trim()
                    // Must follow the roles assignment, since it checks roles for DRIVER.
                    restoreDriverTrackingIfNeeded()
                    runCatching {
                        val settings = withContext(Dispatchers.IO) { api.accountSettings() }
                        // Only DRIVER_TRANSFER counts as non-cash, so a missing field gives true.
                        // A failed request keeps the locally saved value.
                        updatePaymentCash(settings.optString("preferred_payment", "CASH") != "DRIVER_TRANSFER")
                    }
                } catch (e: Exception) {
                    logout()
                }
            }
        } finally {
            // ready выставляется не раньше чем через 1,2 с после старта.
            val elapsed = System.currentTimeMillis() - start
            // Example: if loading took 300 ms, remain is 900 and ready turns true 900 ms later;
            // after 1500 ms remain is negative and there is no wait.
            val remain = 1200L - elapsed
            if (remain > 0) delay(remain)
            ready = true
        }
    }

    /** Возобновляет отправку геопозиции, если водитель на линии или занят. */
    private suspend fun restoreDriverTrackingIfNeeded() {
        if ("DRIVER" !in roles) return
        val live = runCatching { withContext(Dispatchers.IO) { api.driverLive() } }.getOrNull() ?: return
        // Tracking resumes when the driver is online or BUSY. With an order and a non-blank
        // status, location goes out every 4000 ms, otherwise every 12000 ms.
        val shouldTrack = live.optBoolean("online") || live.optString("presence_status") == "BUSY"
        if (shouldTrack) {
            val active = live.optJSONObject("order") != null &&
                live.optString("status").isNotBlank()
            DriverLocationService.uploadIntervalMs =
                if (active) DriverLocationService.TRIP_UPLOAD_MS else DriverLocationService.IDLE_UPLOAD_MS
            DriverLocationService.start(getApplication())
        }
    }

    /**
     * Saves the flag locally only; nothing is sent to the server here.
     */
    fun updatePaymentCash(cash: Boolean) {
        paymentCash = cash
        prefs.edit().putBoolean(PAYMENT_CASH_KEY, cash).apply()
    }

    /**
     * Failures set error instead of throwing, so callers inspect token or error afterwards.
     */
    suspend fun login(phone: String, password: String) {
        error = null
        try {
            applyAuth(withContext(Dispatchers.IO) { api.login(phone, password) })
        } catch (e: Exception) {
            error = e.message
        }
    }

    suspend fun register(phone: String, email: String, password: String) {
        error = null
        try {
            applyAuth(withContext(Dispatchers.IO) { api.register(phone, email, password) })
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Восстановление пароля: токен из письма, грант после кода и телефон между шагами.
    private var recoverToken = ""
    private var recoverGrant = ""
    private var recoverPhone = ""

    /**
     * The sign-in screen's steps. Each returns whether it succeeded and leaves the message in
     * error. The device key is not sent: MarkApi's auth calls take none.
     */
    suspend fun completeLogin(phone: String, password: String, deviceKey: String): Boolean {
        // A phone of just "+7" counts as empty; an email passes through apiValue unchanged.
        val identifier = MarkPhone.apiValue(phone)
        if (identifier == MarkPhone.PREFIX) {
            error = "Введите телефон или почту и пароль."
            return false
        }
        login(identifier, password)
        return error == null
    }

    suspend fun completeRegistration(phone: String, email: String, password: String, deviceKey: String): Boolean {
        register(phone, email, password)
        return error == null
    }

    suspend fun requestRecoveryCode(phone: String, email: String): Boolean = recoveryStep {
        recoverToken = withContext(Dispatchers.IO) { api.recoverStart(phone, email) }.getString("token")
        recoverPhone = phone
    }

    suspend fun verifyRecoveryCode(code: String, deviceKey: String): Boolean = recoveryStep {
        recoverGrant = withContext(Dispatchers.IO) { api.recoverVerify(recoverToken, code) }.getString("grant")
    }

    /** Sets the new password, then signs in with it and the phone the recovery started with. */
    suspend fun completePasswordRecovery(password: String, deviceKey: String): Boolean = recoveryStep {
        withContext(Dispatchers.IO) { api.recoverComplete(recoverGrant, password, password) }
        login(recoverPhone, password)
        error?.let { throw IllegalStateException(it) }
    }

    private suspend fun recoveryStep(step: suspend () -> Unit): Boolean {
        error = null
        return try {
            step()
            true
        } catch (e: Exception) {
            error = e.message
            false
        }
    }

    private suspend fun applyAuth(obj: JSONObject) {
        authTransitioning = true
        try {
            // A missing token makes getString throw before any state changes; login or register
            // then reports it through error.
            val t = obj.getString("token")
            token = t
            prefs.edit().putString("token", t).apply()
            api.setToken(t)
            val authRoles = MarkApi.rolesOf(obj).filter { it == "PASSENGER" || it == "DRIVER" }
            // If the response lists no usable roles, the single role field is used. A role such as
            // ADMIN leaves roles empty, so role falls back to PASSENGER.
            roles = authRoles.ifEmpty { listOf(obj.optString("role", "PASSENGER")) }.filter { it == "PASSENGER" || it == "DRIVER" }
            applyIdentity(obj.optInt("id").takeIf { obj.has("id") }, obj.optString("role", "PASSENGER"))
            // Пассажир мог остаться в активном заказе — запоминаем его id.
            if (role == "PASSENGER") {
                runCatching { withContext(Dispatchers.IO) { api.activeOrder() } }
                    .getOrNull()?.let { order ->
                        val id = order.optString("id").ifBlank { order.optJSONObject("order")?.optString("id") ?: "" }
                        passengerOrderId = id.takeIf { it.isNotBlank() }
                    }
            }
            phone = obj.optString("phone")
            displayName = obj.optString("display_name").trim()
            // Имени в ответе нет — запрашиваем профиль отдельно.
            if (displayName.isBlank()) viewModelScope.launch {
                runCatching { withContext(Dispatchers.IO) { api.me() } }
                    .onSuccess { displayName = it.optString("display_name").trim() }
            }
            viewModelScope.launch { restoreDriverTrackingIfNeeded() }
        } finally {
            authTransitioning = false
        }
    }

    fun switchRole(next: String) {
        if (next !in roles || next !in setOf("PASSENGER", "DRIVER")) return
        error = null
        // Saved under mode_<userId> so the next applyIdentity for this account restores it; with
        // no userId it is not saved.
        viewModelScope.launch {
            // Выбранный режим запоминается для текущего аккаунта.
            userId?.let { prefs.edit().putString(modeKey(it), next).apply() }
            // Back to PASSENGER without a known order: the active one, if any, is recovered first.
            if (next == "PASSENGER" && loggedIn && passengerOrderId.isNullOrBlank()) {
                val activeJson = runCatching { withContext(Dispatchers.IO) { api.activeOrder() } }.getOrNull()
                val orderId = activeJson?.let {
                    val top = it.optString("id")
                    // Prefers a top-level id, else the nested order's; a failed lookup or blank result
                    // becomes null.
                    if (top.isNotBlank()) top else it.optJSONObject("order")?.optString("id").orEmpty()
                }.orEmpty()
                passengerOrderId = orderId.ifBlank { null }
            }
            role = next
        }
    }

    fun refreshProfile() {
        viewModelScope.launch {
            try {
                val obj = withContext(Dispatchers.IO) { api.me() }
                // Missing fields keep the current values, and a missing role keeps the current
                // mode as the server role. Unlike bootstrap, a failure only sets error.
                phone = obj.optString("phone", phone)
                displayName = obj.optString("display_name", displayName).trim()
                roles = MarkApi.rolesOf(obj).filter { it == "PASSENGER" || it == "DRIVER" }
                applyIdentity(obj.optInt("id").takeIf { obj.has("id") }, obj.optString("role", role))
            } catch (e: Throwable) {
                error = e.message
            }
        }
    }

    fun logout() {
        val old = token
        val pushToken = prefs.getString("fcm_token", null)
        // The old token is captured before it is cleared. Unregistration waits for any pending
        // registration, and its failure is ignored.
        if (!old.isNullOrBlank() && !pushToken.isNullOrBlank()) viewModelScope.launch(Dispatchers.IO) {
            pushRegistrationJob?.join()
            runCatching { MarkApi(old).unregisterDevice("android", pushToken) }
        }
        token = null
        prefs.edit().remove("token").apply()
        api.setToken(null)
        roles = emptyList(); phone = ""; displayName = ""; role = "PASSENGER"; userId = null
        passengerOrderId = null
        // Runs on every logout, including the one bootstrap triggers.
        DriverLocationService.stop(getApplication())
    }

    fun registerPushToken(pushToken: String) {
        // Stored even while logged out, when registration is skipped, so a later logout can still
        // unregister it.
        prefs.edit().putString("fcm_token", pushToken).apply()
        if (token.isNullOrBlank()) return
        val authToken = token ?: return
        val previous = pushRegistrationJob
        pushRegistrationJob = viewModelScope.launch(Dispatchers.IO) {
            // Wait for the previous registration to finish before sending the new one.
            previous?.join()
            runCatching { MarkApi(authToken).registerDevice("android", pushToken) }
        }
    }

    /** Удаляет аккаунт на сервере, после чего — выход. */
    fun deleteAccount() {
        viewModelScope.launch {
            error = null
            try {
                withContext(Dispatchers.IO) { api.deleteAccount() }
                // Reached only after the server call succeeds; on failure the session stays.
                logout()
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    /**
     * Режим хранится отдельно для каждого аккаунта. Сохранённый режим
     * применяется, только если он есть среди ролей аккаунта; иначе берётся
     * серверная роль, затем первая доступная, затем PASSENGER.
     */
    private fun applyIdentity(id: Int?, serverRole: String) {
        // True only when a previous id existed and differs. For example, 5 then 7 clears
        // passengerOrderId, while null then 7 keeps it.
        val switchedAccount = userId?.let { previous -> previous != id } == true
        userId = id
        if (switchedAccount) passengerOrderId = null
        val saved = id?.let { prefs.getString(modeKey(it), null) }?.takeIf { it in roles }
        // Example: with roles [PASSENGER, DRIVER], a saved DRIVER gives DRIVER. With nothing saved
        // and server role ADMIN, the result is the first role, PASSENGER. Empty roles give
        // PASSENGER.
        role = saved ?: serverRole.takeIf { it in roles } ?: roles.firstOrNull() ?: "PASSENGER"
    }

    private fun modeKey(userId: Int) = "mode_$userId"

    private companion object {
        const val PAYMENT_CASH_KEY = "payment_cash"
    }
}
