@file:JvmName("BuildsProviderImplKt")

package jetbrains.youtrack.integration.build

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.integration.service.buildsProvider

private fun formatAsParsableDate(parsableDate: Long?): String {
  return DateTimeOperations.print(DateTimeOperations.convert(parsableDate, xdApplicationMetaData.timezone), DateFormats.getFormatter("parsableTimeFormat"), localizer.locale)
}
fun String.replaceBuildWithDate(dto: CommonBuildDTO): String {
  return if (this.trim().isEmpty()) "" else this.replace(buildsProvider.buildTimePlaceholder, formatAsParsableDate(dto.start), false).replace(buildsProvider.buildPlaceholder, dto.number ?: "", false)
}
fun String.replacePreviousDate(prevBuildDate: Long?): String {
  return if (this.trim().isEmpty()) "" else this.replace(buildsProvider.prevBuildTimePlaceholder, formatAsParsableDate(prevBuildDate), false)
}
