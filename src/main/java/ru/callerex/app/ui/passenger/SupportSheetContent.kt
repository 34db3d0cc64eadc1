/*
 * Shows the support chat for one order as sheet content.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.callerex.app.SessionViewModel
import ru.callerex.app.ui.account.SupportChat

/**
 * Closing the chat only sets showSupport to false; nothing here hides a sheet directly.
 */
@Composable internal fun SupportSheetContent(session: SessionViewModel, orderId: String, showSupport: MutableState<Boolean>) { SupportChat(session = session, orderId = orderId, onClose = { showSupport.value = false }) }
