/*
 * Stores a VCS server as a persisted entity with its URL, enabled flag, last fetch start and
 * optional SSL key, and subclasses must name their integration type. The URL is trimmed before
 * each flush. nextFetchAllowed throttles fetches by the time since lastFetchStart.
 * legibleProcessors gives this server's enabled processors whose main project is not archived, and
 * isEnabled asks the registry service for this server.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.service.serviceRegistry
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

@ApiClass
@ApiDoc("Represents a VCS server.")
@ApiSince("2018.1.38923")
@ApiVisualIgnore
abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdVcsServer>("VcsServer", TransientStoreContainer) {
        const val BUILDS_BULK_SIZE = 100
    }

    var enabled by xdBooleanProp()

    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    @ApiDoc("The URL of the VCS server.")
    @ApiSince("2018.1.38923")
    var url by xdRequiredStringProp(true)

    var lastFetchStart by xdLongProp()

    /**
     * With CLEAR, deleting the server only drops this link and leaves the storage entry.
     */
    var sslKey : XdStorageEntry? by xdLink0_1(XdStorageEntry, onDelete = OnDeletePolicy.CLEAR)

    //has to be overridden
    abstract val integrationType: String

    /**
     * Runs before each flush, so a URL entered as " host " is stored as "host".
     */
    override fun beforeFlush() {
        url = url.trim()
    }

    /**
     * The limit is the minimum interval between cron jobs for hosted YouTrack, counted from
     * lastFetchStart.
     */
    val nextFetchAllowed: Boolean
        get() = SchedulingOptions.isNextCronJobAllowed(lastFetchStart, SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack)

    open fun shouldResetClient(): Boolean {
        return false
    }

    /**
     * The store query keeps only this server's processors, and the enabled and archived checks
     * then run in memory on that smaller set.
     */
    val legibleProcessors: List<XdVcsChangeProcessor>
        get() = XdVcsChangeProcessor
          .filter { it.server.eq(this@XdVcsServer) }
          .asSequence()
          .filter { it.enabled && !it.project.archived }
          .toList()

    /**
     * The registry service for this server decides, whatever the enabled field holds.
     */
    val isEnabled: Boolean
        get() = serviceRegistry.find(this).isEnabled(this)
}
