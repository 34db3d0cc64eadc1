/*
 * Closes the cancel-order sheet and clears the session's current passenger order.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import ru.callerex.app.SessionViewModel

/**
 * hide() suspends until the sheet finishes hiding, so the flag and the order id are reset only
 * afterwards.
 */
suspend fun hideCancelSheet(cancelSheetState: SheetState, session: SessionViewModel, showCancel: MutableState<Boolean>) { cancelSheetState.hide(); showCancel.value = false; session.passengerOrderId = null }
