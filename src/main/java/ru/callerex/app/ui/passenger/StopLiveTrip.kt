/*
 * Sends a stop request for a live order, then reloads that order into Compose state.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/**
 * The reload runs only after the stop request returns without error. Any failure keeps the confirm
 * dialog open and puts the message in stopError, and stopBusy is cleared either way.
 */
suspend fun stopLiveTrip(session: SessionViewModel, orderId: String, preview: JSONObject, live: MutableState<JSONObject?>, showStopConfirm: MutableState<Boolean>, stopError: MutableState<String?>, stopBusy: MutableState<Boolean>) { try { withContext(Dispatchers.IO) { ChangeStopRequest(session, orderId, preview)(this) }; live.value = withContext(Dispatchers.IO) { fetchLiveOrder(session, orderId) }; showStopConfirm.value = false } catch (e: Exception) { stopError.value = e.message } finally { stopBusy.value = false } }
