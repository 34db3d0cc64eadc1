/*
 * Sets the role and saves it under the user's key; switching to passenger while logged in with no
 * known order first recovers the active order id.
 */
package ru.callerex.app

import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SessionViewModel.switchRole(next: String) {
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
    userId?.let { prefs.edit { putString(modeKey(it), next) } }
}
