/*
 * Saves each new Firebase push token to secure preferences and, if an auth token is stored,
 * registers the token with the server as an android device.
 */
package ru.callerex.app.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.callerex.app.network.MarkApi
import ru.callerex.app.securePreferences

class MarkMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val prefs = securePreferences(application)
        prefs.edit().putString("fcm_token", token).apply()
        val authToken = prefs.getString("token", null) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // Registration errors are swallowed by runCatching and are not retried here.
            runCatching { MarkApi(authToken).registerDevice("android", token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
    }
}
