/*
 * Parses date strings to epoch milliseconds by trying SimpleDateFormat patterns with the US
 * locale.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.l10n.localizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

fun String.toDatetime(): Long {
    // A new formatter is made on each call, so callers never share one SimpleDateFormat.
    return toDatetime(SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US))
}

fun String.toDatetime(format: String): Long {
    return toDatetime(SimpleDateFormat(format, Locale.US))
}

/**
 * The first format that parses wins. Parse and number errors move on to the next format. If none
 * match, or no formats are given, a localized RuntimeException is thrown.
 */
fun String.toDatetime(vararg formats: SimpleDateFormat): Long {
    for (f in formats) {
        try {
            return f.parse(this).time
        } catch (e: ParseException) {
            // try the next format
        } catch (e: NumberFormatException) {
            // try the next format
        }
    }
    throw RuntimeException(localizer.localizedMsg("TeamcityRest.Can_t_parse_date_{0}", this))
}
