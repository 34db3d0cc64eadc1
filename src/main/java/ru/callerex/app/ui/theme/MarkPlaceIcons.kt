/*
 * Turns an icon key into a display glyph. Several keys share one glyph, and a null or unknown key
 * falls back to the pin.
 */
package ru.callerex.app.ui.theme

object MarkPlaceIcons {
    fun glyph(icon: String?): String = when (icon) {
        "pharmacy", "medical" -> "✚"
        "bank" -> "🏛"
        "cafe", "food" -> "🍴"
        "cart", "shop", "store" -> "🛍"
        "fuel", "transport" -> "⛽"
        "school" -> "🎓"
        "government", "services", "building" -> "🏢"
        "star" -> "★"
        else -> "📍"
    }
}
