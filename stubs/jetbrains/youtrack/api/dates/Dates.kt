// Stand-in for the YouTrack host: the date formats.
package jetbrains.youtrack.api.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    val gmailLike: DateTimeFormatter = DateTimeFormat.forPattern("MMM d, yyyy HH:mm")
    val humanDateTime: DateTimeFormatter = DateTimeFormat.forPattern("d MMM yyyy HH:mm")
    val parsableTimeFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm")
}

val dateFormats: DateFormats get() = DateFormats
