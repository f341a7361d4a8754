@file:JvmName("BuildsProviderImplKt")

package jetbrains.youtrack.integration.service.ci

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.core.l10n.localizer
import org.joda.time.DateTime

private fun Long?.formatAsParsableDate(): String {
    val timeZone = xdApplicationMetaData.timezone
    return dateFormats.parsableTimeFormat
            .withLocale(localizer.locale)
            .print(DateTime(this, timeZone))
}

fun String.replaceBuildWithDate(dto: CommonBuildDTO): String {
    if (trim() == "") {
        return ""
    }
    return replace(buildsProvider.buildTimePlaceholder, dto.start.formatAsParsableDate())
            .replace(buildsProvider.buildPlaceholder, dto.number ?: "")
}

fun String.replacePreviousDate(prevBuildDate: Long?): String {
    if (trim() == "") {
        return ""
    }
    return replace(buildsProvider.prevBuildTimePlaceholder, prevBuildDate.formatAsParsableDate())
}
