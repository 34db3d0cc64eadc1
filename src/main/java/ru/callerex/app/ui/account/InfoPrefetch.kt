/*
 * Singleton, process-wide state without locking; index stays null until something assigns it.
 */
package ru.callerex.app.ui.account

import org.json.JSONObject

/**
 * Кэш инфо-страниц: индекс, статьи и тарифы.
 */
internal object InfoPrefetch {
    var index: JSONObject? = null
    val articles = mutableMapOf<String, JSONObject>()
    val tariffs = mutableMapOf<String, JSONObject>()
}
