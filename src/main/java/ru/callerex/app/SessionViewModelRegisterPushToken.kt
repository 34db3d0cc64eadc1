/*
 * Registers the push token for the Android platform, using a new client built from the account
 * token, once the previous registration job completes; failures are ignored.
 */
package ru.callerex.app

import kotlinx.coroutines.Job
import ru.callerex.app.network.MarkApi

private suspend fun registerPushToken(
    previousRegistration: Job?,
    accountToken: String,
    pushToken: String
) {
    // Wait for the previous registration to finish before sending the new one.
    previousRegistration?.join()
    runCatching { MarkApi(accountToken).registerDevice("android", pushToken) }
}
