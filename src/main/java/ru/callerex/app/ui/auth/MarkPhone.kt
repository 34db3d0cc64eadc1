/*
 * Reduces phone input to at most ten national digits and builds its display or API form. national
 * strips a leading 7 or 8. paint and formatNationalDisplay group the digits with or without "+7".
 * format and apiValue pass text that looks like an email through unchanged.
 */
package ru.callerex.app.ui.auth

object MarkPhone {
    const val PREFIX = "+7"

    /**
     * Any Latin or Cyrillic letter or an "@" is enough. Digits and punctuation alone never match.
     */
    fun isEmailish(value: String): Boolean =
        Regex("[A-Za-zА-Яа-я@]").containsMatchIn(value)

    fun digits(value: String): String = value.filter { it.isDigit() }

    /** 10 цифр после «+7» (гос. код). */
    fun national(raw: String): String {
        var d = digits(raw.trim())
        when {
            // After a leading "+", only a 7 right behind it is dropped: "+7 912 345 67 89" gives
            // 79123456789, then 9123456789.
            raw.trim().startsWith("+7") || raw.trim().startsWith("+") ->
                if (d.startsWith("7")) d = d.drop(1)
            d.length >= 11 && (d.firstOrNull() == '7' || d.firstOrNull() == '8') ->
                d = d.drop(1)
        }
        // Second pass: "+7 8 912 345 67 89" still leaves 89123456789 after the branch above, and
        // this step drops the 8.
        if (d.length >= 11 && (d.firstOrNull() == '7' || d.firstOrNull() == '8')) {
            d = d.drop(1)
        }
        if ((d.startsWith("89") || d.startsWith("79")) && d.length >= 11 && d.length != 10) {
            d = d.drop(1)
        }
        return d.take(10)
    }

    /** «+7 xxx xxx-xx-xx» из национальных цифр номера. */
    fun paint(rest: String): String {
        // Partial input is grouped as far as it goes: "91234" paints as "+7 912 34".
        if (rest.isEmpty()) return PREFIX
        val b = StringBuilder("$PREFIX ${rest.take(3)}")
        if (rest.length > 3) b.append(" ").append(rest.drop(3).take(3))
        if (rest.length > 6) b.append("-").append(rest.drop(6).take(2))
        if (rest.length > 8) b.append("-").append(rest.drop(8).take(2))
        return b.toString()
    }

    /** Только цифры номера без «+7», в виде «xxx xxx-xx-xx». */
    fun formatNationalDisplay(rest: String): String {
        val r = digits(rest).take(10)
        if (r.isEmpty()) return ""
        val b = StringBuilder(r.take(3))
        if (r.length > 3) b.append(" ").append(r.drop(3).take(3))
        if (r.length > 6) b.append("-").append(r.drop(6).take(2))
        if (r.length > 8) b.append("-").append(r.drop(8).take(2))
        return b.toString()
    }

    fun format(raw: String, mode: Mode = Mode.STRICT): String {
        if (mode == Mode.EITHER && isEmailish(raw)) return raw
        if (mode == Mode.EITHER && raw.trim().isEmpty()) return PREFIX
        return paint(national(raw))
    }

    fun apiValue(raw: String): String {
        val trimmed = raw.trim()
        // For example, "8 912 345 67 89" yields "+79123456789", and input with no digits yields
        // "+7".
        if (isEmailish(trimmed)) return trimmed
        val d = national(trimmed)
        return if (d.isEmpty()) PREFIX else "$PREFIX$d"
    }

    /**
     * The API form "+7XXXXXXXXXX" of a complete ten-digit number, or null while digits are
     * missing. EITHER lets an email through normalizeEmail, as format does.
     */
    fun normalize(raw: String, mode: Mode = Mode.STRICT): String? {
        if (mode == Mode.EITHER && isEmailish(raw)) return normalizeEmail(raw)
        val d = national(raw)
        return if (d.length == 10) "$PREFIX$d" else null
    }

    /** The trimmed, lower-cased address, or null unless it looks like name@host.domain. */
    fun normalizeEmail(raw: String): String? =
        raw.trim().lowercase().takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }

    enum class Mode { STRICT, EITHER }
}
