// Stand-in for the YouTrack host: application settings (the server time zone).
package jetbrains.charisma.persistent

import org.joda.time.DateTimeZone

object XdApplicationMetaData {
    var timezone: DateTimeZone = DateTimeZone.UTC
}

val xdApplicationMetaData: XdApplicationMetaData get() = XdApplicationMetaData
