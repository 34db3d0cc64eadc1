/*
 * Creates a passenger order at a fixed price. If an id is passed in, it is used as the quote id.
 * If it is blank, the job first fetches a quote for the current origin, destination, route
 * addresses and car class, stores it in quoteState and takes the quote's id. It then asks the
 * session API to create the order with the chosen payment method and comment, and saves the new
 * order id in the session. Any failure ends as a message in errorState, which is cleared at the
 * start of each run.
 */
package ru.callerex.app.ui.passenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

/** Закрепляет цену (при отсутствии id запрашивает котировку) и создаёт заказ. */
internal class PlaceOrderJob(
    private val id: String,
    private val session: SessionViewModel,
    private val errorState: MutableState<String?>,
    private val originLatState: MutableState<Double?>,
    private val originLonState: MutableState<Double?>,
    private val destLatState: MutableState<Double?>,
    private val destLonState: MutableState<Double?>,
    private val originLabelState: MutableState<String>,
    private val destLabelState: MutableState<String>,
    private val routeAddressesState: MutableState<List<RouteAddress>>,
    private val selectedCarClassState: MutableState<String>,
    private val quoteState: MutableState<JSONObject?>,
    private val commentState: MutableState<String>,
) {
    suspend operator fun invoke() {
                errorState.value = null
                try {
                    val qid = (if (id.isNotBlank()) id else {
                        // If a coordinate is unset, the !! throws here, so no quote is fetched and
                        // the catch below shows a message.
                        val originLat = originLatState.value!!
                        val originLon = originLonState.value!!
                        val destLat = destLatState.value!!
                        val destLon = destLonState.value!!
                        // The quote request runs on the IO dispatcher, and its result is written
                        // to quoteState only after the job returns to the caller's context.
                        val qb = withContext(Dispatchers.IO) {
                            requestRouteQuote(
                                session,
                                originLat,
                                originLon,
                                destLat,
                                destLon,
                                originLabelState,
                                destLabelState,
                                routeAddressesState.value,
                                selectedCarClassState,
                            )
                        }
                        quoteState.value = qb
                        // org.json's optString gives a blank string when the quote has no "id",
                        // which the check below handles.
                        qb.optString("id")
                    })
                    // A blank quote id stops the job with a message before any order is created.
                    if (qid.isBlank()) {
                        errorState.value = "Не удалось закрепить цену. Войдите ещё раз."
                        return
                    }
                    val createdOrder = withContext(Dispatchers.IO) {
                        // When paymentCash is true the order is paid by CASH, otherwise by
                        // DRIVER_TRANSFER.
                        val order = session.api.createOrder(
                            quoteId = qid,
                            paymentMethod = if (session.paymentCash) "CASH" else "DRIVER_TRANSFER",
                            comment = commentState.value,
                        )
                        order
                    }
                    // getString throws if the response has no "id", so the catch handles it and no
                    // order id is saved.
                    val oid = createdOrder.getString("id")
                    session.passengerOrderId = oid
                } catch (e: Exception) {
                    errorState.value = e.message ?: "Не удалось создать заказ"
                }
    }
}
