/*
 * Builds the cancel-reason sheet content and handles confirm in one of two ways: a demo path when
 * demoMode is set, or a live path. The live path sends the cancel request, then fetches the
 * remaining orders on the IO dispatcher and selects the next order id. All UI state lives in
 * MutableState fields the caller passes in, so the caller sees every change. busy blocks a second
 * confirm while a request runs, and cancelError carries a failure back to the sheet.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.callerex.app.SessionViewModel

/**
 * Содержимое bottom-sheet «Причина отмены».
 *
 *   • DEMO → отдельный сценарий отмены демо-заказа.
 *   • LIVE → сначала отменяем выбранный заказ, потом ищем следующий активный
 *     и сразу подставляем его в passengerOrderId.
 *   • Ошибка → текст в sheet.
 */
internal class CancelSheetContent(
    private val phase: String,
    private val demoMode: String?,
    private val scope: CoroutineScope,
    private val cancelSheetState: SheetState,
    private val session: SessionViewModel,
    private val orderId: String,
    private val cancelReason: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val cancelError: MutableState<String?>,
    private val showCancel: MutableState<Boolean>,
    private val showDetails: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The details flag is true for every phase except "search" and "waiting". For example,
        // phase "search" gives canWriteReason = false.
        val alsoShowDetails = phase != "search" && phase != "waiting"
        CancelSheet(
            reason = cancelReason.value,
            canWriteReason = alsoShowDetails,
            onReasonChange = { cancelReason.value = it },
            isCancelling = busy.value,
            error = cancelError.value,
            onClose = { showCancel.value = false },
            onCancel = {
                val did = demoMode
                if (did != null) {
                    // The demo path neither sets busy nor clears cancelError, and it skips the
                    // live request below.
                    scope.launch { hideCancelSheet(cancelSheetState, session, showCancel) }
                    return@CancelSheet
                }
                if (busy.value) return@CancelSheet
                busy.value = true
                cancelError.value = null

                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { cancelOrderRequest(session, orderId, cancelReason) }
                        // If loading the remaining orders fails, the result here is null, so a
                        // successful cancel is not reported as an error.
                        val remaining = runCatching {
                            withContext(Dispatchers.IO) { fetchRemainingOrders(session) }
                        }.getOrNull()
                        // With orders A (the cancelled one) and B, nextId is B; with only A, or an
                        // empty array, nextId is null.
                        val nextId = remaining?.let { arr ->
                            (0 until arr.length())
                                .mapNotNull { arr.optJSONObject(it)?.optString("id") }
                                .firstOrNull { it != orderId }
                        }
                        cancelSheetState.hide()
                        showCancel.value = false
                        cancelReason.value = ""
                        showDetails.value = false
                        // Следующий активный заказ или null, если других нет.
                        session.passengerOrderId = nextId
                    } catch (e: Exception) {
                        // A failure in the cancel request or in any later step leaves the sheet
                        // open with the message shown.
                        cancelError.value = e.message
                    } finally {
                        // busy is released after both success and failure, so confirm works again.
                        busy.value = false
                    }
                }
            },
        )
    }
}
