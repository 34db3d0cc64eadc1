/*
 * Passes straight through to api.deleteAccount and returns its JSON reply as is.
 */
package ru.callerex.app

import org.json.JSONObject

private suspend fun SessionViewModel.deleteAccountRequest(): JSONObject = api.deleteAccount()
