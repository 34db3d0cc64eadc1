/*
 * Saves DRIVER_TRANSFER as the payment method through the session's API object.
 */
package ru.callerex.app.ui.account

import ru.callerex.app.SessionViewModel

internal fun saveDriverTransferPayment(session: SessionViewModel) =
    session.api.savePayment("DRIVER_TRANSFER")
