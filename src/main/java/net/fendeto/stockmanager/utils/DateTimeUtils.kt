/*
 * Date reformatting helper: text parsed with one pattern is written back with another.
 */
package net.fendeto.stockmanager.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateTimeUtils {
    /** Re-formats a date text, e.g. "2024-05-10T00:00:00Z" -> "2024-05-10". */
    fun parseDateTime(value: String, inPattern: String, outPattern: String): String {
        // Unparseable text throws; the default locale applies to both patterns.
        val date = SimpleDateFormat(inPattern, Locale.getDefault()).parse(value)!!
        return SimpleDateFormat(outPattern, Locale.getDefault()).format(date)
    }
}
