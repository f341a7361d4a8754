/*
 * Supplies the placeholder tokens for the build number, build time and previous build time, plus a
 * default mapping query built from them and a default related-issues filter. The top-level
 * extensions then put a build's number and dates into query text in place of those tokens. The
 * extensions look the tokens up through buildsProvider and not through the companion constants.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.parser.search.QueryBuilderProvider
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.buildservers.BuildsProvider
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.core.l10n.localizer
import org.joda.time.DateTime
import org.springframework.stereotype.Component

@Component("buildsProvider")
class BuildsProviderImpl(private val queryBuilderProvider: QueryBuilderProvider) : BuildsProvider {

    override fun getBuildPlaceholder() = BUILD

    override fun getBuildTimePlaceholder() = BUILD_TIME

    override fun getPrevBuildTimePlaceholder() = PREV_BUILD_TIME

    val defaultBuildMappingQuery: String
        get() = DEFAULT_QUERY

    /**
     * Builds a query that matches the resolved state group, naming it in the server locale rather
     * than the current user's.
     */
    override fun getDefaultRelatedIssuesQueryFilter(): String = queryBuilderProvider.createBuilder()
                .appendPositiveAloneValue(GroupStateFieldValue.getResolvedInLocale(localizer.serverLocale))
                .toQuery()

    companion object {
        // The escaped dollar stops Kotlin from interpolating, so each token is the literal text,
        // for example ${build.time}.
        private const val BUILD: String = "\${build}"
        const val BUILD_TIME: String = "\${build.time}"
        const val PREV_BUILD_TIME: String = "\${prev.build.time}"
        private const val DEFAULT_QUERY = "State: Fixed State: Verified resolved date: $PREV_BUILD_TIME .. $BUILD_TIME"
    }
}

/**
 * Prints the epoch millis in the application timezone with the current locale, using the parsable
 * time format so the query parser can read it back.
 */
private fun Long?.formatAsParsableDate(): String {
    val timeZone = xdApplicationMetaData.timezone
    return dateFormats.parsableTimeFormat
            .withLocale(localizer.locale)
            .print(DateTime(this, timeZone))
}

fun String.replaceBuildWithDate(dto: CommonBuildDTO): String {
    // Blank or whitespace-only text gives an empty string instead of being substituted.
    if (trim() == "") {
        return ""
    }
    // Replaces the time token with the build's start date; a null build number replaces ${build}
    // with empty text.
    return replace(buildsProvider.buildTimePlaceholder, dto.start.formatAsParsableDate())
            .replace(buildsProvider.buildPlaceholder, dto.number ?: "")
}

fun String.replacePreviousDate(prevBuildDate: Long?): String {
    if (trim() == "") {
        return ""
    }
    return replace(buildsProvider.prevBuildTimePlaceholder, prevBuildDate.formatAsParsableDate())
}
