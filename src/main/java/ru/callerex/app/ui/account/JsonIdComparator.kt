/*
 * Orders JSON objects by ascending numeric "id"; getLong throws when either object lacks it.
 */
package ru.callerex.app.ui.account

import org.json.JSONObject

class JsonIdComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) = a.getLong("id").compareTo(b.getLong("id"))
}
