/*
 * Defines placeholder tokens and a default issue query that spans the previous and current build
 * times. It also adds String extensions that fill those tokens, as reported by the registered
 * buildsProvider, with a build's number and formatted dates.
 */
package jetbrains.youtrack.integration.build

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.buildservers.BuildsProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.integration.service.buildsProvider

import org.springframework.stereotype.Component

@Component("buildsProvider")
class BuildsProviderImpl : BuildsProvider {

  override fun getBuildPlaceholder(): String {
    return BUILD
  }

  override fun getBuildTimePlaceholder(): String {
    return BUILD_TIME
  }

  override fun getPrevBuildTimePlaceholder(): String {
    return PREV_BUILD_TIME
  }

  val defaultBuildMappingQuery: String
    get() = DEFAULT_QUERY

  companion object {
    /**
     * The backslash stops Kotlin interpolation, so the value is the literal dollar-brace token
     * text.
     */
    private val BUILD = "\${build}"
    private val BUILD_TIME = "\${build.time}"
    private val PREV_BUILD_TIME = "\${prev.build.time}"
    /**
     * These are unescaped, so the query embeds the two token texts as the bounds of its
     * resolved-date range.
     */
    private val DEFAULT_QUERY = "State: Fixed State: Verified resolved date: $PREV_BUILD_TIME .. $BUILD_TIME"
  }
}

private fun formatAsParsableDate(parsableDate: Long?): String {
  return DateTimeOperations.print(DateTimeOperations.convert(parsableDate, xdApplicationMetaData.timezone), DateFormats.getFormatter("parsableTimeFormat"), localizer.locale)
}
/**
 * Blank input yields empty text. The replacements are case-sensitive, and a null build number
 * becomes empty text.
 */
fun String.replaceBuildWithDate(dto: CommonBuildDTO): String {
  return if (this.trim().isEmpty()) "" else this.replace(buildsProvider.buildTimePlaceholder, formatAsParsableDate(dto.start), false).replace(buildsProvider.buildPlaceholder, dto.number ?: "", false)
}
/**
 * Fills only the previous-build-time token, and blank input likewise yields empty text.
 */
fun String.replacePreviousDate(prevBuildDate: Long?): String {
  return if (this.trim().isEmpty()) "" else this.replace(buildsProvider.prevBuildTimePlaceholder, formatAsParsableDate(prevBuildDate), false)
}
