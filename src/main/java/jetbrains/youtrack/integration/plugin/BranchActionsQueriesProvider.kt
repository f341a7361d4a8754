/*
 * Supplies the branch actions that have a search query, naming the query and related-issues filter
 * properties to process. It also gives text replacements for the two build-time placeholders. Each
 * placeholder is mapped to a fixed timestamp printed in the parsable date format, using the
 * application time zone and the localizer's locale.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.api.l10n.EntityWithQueries
import jetbrains.youtrack.api.l10n.EntityWithQueriesProvider
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.joda.time.DateTime
import org.springframework.stereotype.Service

@Service
class BranchActionsQueriesProvider : EntityWithQueriesProvider {

    override fun getEntitiesWithQueries(): Sequence<EntityWithQueries> {
        return sequenceOf(
                EntityWithQueries(
                        description = "Branch Actions",
                        entities = XdAbstractBranchAction.all().filter {
                            // Only actions whose query is set are included;
                            // relatedIssuesQueryFilter is listed as a property but is not filtered
                            // on.
                            it.query ne null
                        }.asSequence(),
                        properties = listOf("query", "relatedIssuesQueryFilter"),
                        searchReplacements = listOf(
                                "\${build.time}" to formatAsParsableDate(buildTimePlaceholder),
                                "\${prev.build.time}" to formatAsParsableDate(buildPrevTimePlaceholder)
                        )
                )
        )
    }

    private fun formatAsParsableDate(timestamp: Long?): String {
        val timeZone = xdApplicationMetaData.timezone
        return dateFormats.parsableTimeFormat
                .withLocale(localizer.locale)
                .print(DateTime(timestamp, timeZone))
    }

    companion object {
        /**
         * These values are epoch milliseconds, as read by the Joda DateTime constructor in
         * formatAsParsableDate.
         */
        const val buildTimePlaceholder: Long = 32503669200000
        const val buildPrevTimePlaceholder: Long = 32503669600000
    }

}
