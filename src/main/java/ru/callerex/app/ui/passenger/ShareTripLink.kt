/*
 * Fetches a trip-tracking link for an order off the main thread and opens the system share chooser
 * with it, reporting any failure through the caller's state rather than throwing.
 */
package ru.callerex.app.ui.passenger

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.callerex.app.SessionViewModel

internal suspend fun shareTripLink(
    context: Context,
    session: SessionViewModel,
    orderId: String,
    state: MutableState<String?>,
) {
    try {
        // The fetch runs on the IO dispatcher, and execution resumes on the caller's context
        // before the intent is built and started.
        val data: JSONObject = withContext(Dispatchers.IO) { shareOrderUrl(session, orderId) }
        val url = data.optString("url")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Следите за поездкой MARK в реальном времени: $url")
        }
        context.startActivity(Intent.createChooser(intent, "Поделиться поездкой"))
    } catch (error: Exception) {
        // The exception's message may be null, which leaves the state null.
        state.value = error.message
    }
}
