/*
 * Turns date strings into epoch milliseconds using US-locale SimpleDateFormat patterns, with a
 * fixed default pattern when none is given.
 */
package jetbrains.youtrack.integration.vcs

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import jetbrains.youtrack.api.l10n.localizer

fun String.toDatetime(): Long = toDatetime(SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US))

fun String.toDatetime(format: String): Long = toDatetime(SimpleDateFormat(format, Locale.US))

/**
 * Formats are tried in order and the first that parses wins; parse errors are swallowed so the
 * next format is tried.
 */
fun String.toDatetime(vararg formats: SimpleDateFormat): Long {
  for (f in formats) {
    try {
      return f.parse(this).time
    } catch (e: ParseException) {
      // do nothing, check other formats
    } catch (e: NumberFormatException) {
      // do nothing, check other formats
    }

  }
  // Reached when every format fails or none is passed.
  throw RuntimeException(localizer.localizedMsg("TeamcityRest.Can_t_parse_date_{0}", this))
}
