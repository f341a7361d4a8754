/*
 * Persists a VCS change attached to exactly one issue and to one or more change processors, and
 * exposes selected properties to workflows as read-only. The companion's `new` copies a
 * `CommonChangeDTO` into a fresh entity, makes its first processor the main one, and increments
 * creation statistics for the instance and, when known, for the author. The main processor lives
 * in a separate link that `processor` reads with a fallback to the first linked processor.
 * `beforeFlush` keeps that link pointing at a live processor or deletes the change. The extension
 * at the end lists an issue's changes by querying on the issue link.
 */
package jetbrains.youtrack.integration.persistence

import java.io.IOException

import jetbrains.exodus.entitystore.Entity
import jetbrains.charisma.main.principalManager
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.integration.teamcity.persistence.CommandExecutionInfo
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.serviceFactory
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdByteProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.isDefined

import org.joda.time.DateTime

@ApiClass
@ApiDoc("Represents a VCS change that is attached to an issue.")
@ApiSince("2018.1.38923")
class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange", LegacyStoreContainer) {
        /**
         * The backslash stops Kotlin string interpolation, so the value is the literal text
         * ${revision}.
         */
        const val REVISION = "\${revision}"

        /**
         * Byte codes 0 through 3, the same type as the byte-valued `state` property.
         */
        const val DEFAULT: Byte = 0
        const val MANUALLY_ATTACHED: Byte = 1
        const val DETACHED: Byte = 2
        const val LEGACY: Byte = 3

        /**
         * Throws `IllegalArgumentException` when the DTO has no issue, and `first()` throws when
         * its processor list is empty. Setting `processor` already adds the first processor, and
         * `addAll` then adds the rest.
         */
        fun new(change: CommonChangeDTO): XdVcsChange {
            val issue = change.issue ?: throw java.lang.IllegalArgumentException("Change doesn't contain issue")
            val entity = new().apply {
                this.issue = issue
                processor = change.processors.first()
                processors.addAll(change.processors)
                this.userName = change.userName
                this.date = change.date?.let { DateTime(it) }
                this.text = change.comment
                this.version = change.version
                this.branch = change.branch
                this.files = change.files
                this.user = change.user
                this.noUserReason = change.noUserReason
                this.noHubUserReason = change.noHubUserReason
                this.state = change.state
            }
            // The instance-wide counter goes up on every call, but the per-user counter only goes
            // up when the DTO names a user.
            statisticsService.incForInstance(StatisticsFeatureDescription("vcs", "$entityType.changeCreated"))
            change.user?.let { user ->
                // Count the change for its author by acting as that user for the duration of the call
                val manager = principalManager
                // The `finally` block clears the temporary principal even if `incForUser` throws.
                try {
                    manager.setTemporaryServerPrincipal(user.entity)
                    statisticsService.incForUser(StatisticsFeatureDescription("vcs", "$entityType.changeCreated"))
                } finally {
                    manager.unsetTemporaryServerPrincipal()
                }
            }
            return entity
        }

        /**
         * Returns true as soon as one processor lets the user see changes, and returns false for
         * an empty list.
         */
        fun canAccess(user: XdUser, processors: Iterable<XdVcsChangeProcessor>): Boolean =
                processors.any { p -> p.canSeeChanges(user) }

        /**
         * Matches only the stored main link, so changes whose link is unset are not returned, even
         * though their `processor` getter falls back to the first processor.
         */
        fun filterByMainProcessor(processor: XdVcsChangeProcessor): XdQuery<XdVcsChange> =
                filter { it.mainProcessor eq processor }
    }

    @ApiProperty(access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("The version number of the change. For a Git-based VCS, the revision hash.")
    @ApiSince("2018.1.38923")
    var version: String? by xdStringProp()

    @ApiProperty(access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("The name of the change author, as returned by the VCS.")
    @ApiSince("2018.1.38923")
    var userName: String? by xdStringProp()

    @ApiProperty(access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("The user who authored the VCS change.")
    @ApiSince("2018.1.38923")
    var user: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE { _, _ -> "User is the author of VCS changes" })

    /**
     * Both reason links point to `XdNoUserReason` entities, one for the user link and one for the
     * Hub user.
     */
    var noUserReason by xdLink0_1(XdNoUserReason)
    var noHubUserReason by xdLink0_1(XdNoUserReason)

    var date by xdDateTimeProp()

    @ApiProperty(name = "text", dbName = "comment", access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("The comment text that was included in the commit message.")
    @ApiSince("2018.1.38923")
    var text: String? by xdBlobStringProp("comment")

    @ApiProperty(access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("A unique identifier. Used by some CI servers in addition to version.")
    @ApiSince("2018.1.38923")
    var id by xdLongProp()

    @ApiProperty(access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("The date when the VCS change was retrieved from the change processor.")
    @ApiSince("2018.1.39547")
    var fetched: Long? by xdNullableLongProp()

    @ApiProperty(access = ApiPropertyAccess(Access.R, ApiScope.WORKFLOW))
    @ApiDoc("The name of the branch that the VCS change was committed to.")
    @ApiSince("2018.1.38923")
    var branch: String? by xdStringProp()

    /**
     * Prefers `fetched` over the commit date. For example, if `fetched` is null and `date` is set,
     * the result is `date.millis`. If both are null, it throws.
     */
    val created: Long get() {
        return (fetched ?: date?.millis)
                ?: throw RuntimeException("VcsChange [${entity.toIdString()}:${issue.idReadable} has no creation time")
    }

    var files by xdIntProp()
    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var commandExecutionInfos: String? by xdBlobStringProp()
    var state by xdByteProp()
    val processors by xdLink1_N(XdVcsChangeProcessor, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Stored under the database property name "processor", which `filterByMainProcessor` queries.
     */
    private var mainProcessor by xdLink0_1(XdVcsChangeProcessor, dbPropertyName = "processor")

    /**
     * The setter adds the value to `processors` before making it main, so the main processor is
     * always one of the linked processors.
     */
    var processor: XdVcsChangeProcessor
        get() = mainProcessor ?: processors.first()
        set(value) {
            processors.add(value)
            mainProcessor = value
        }


    // A change without processors is removed; otherwise the main processor is moved to one that is still alive
    override fun beforeFlush() {
        super.beforeFlush()
        if (processors.size() == 0) {
            delete()
        } else if (!isDefined(XdVcsChange::mainProcessor) || processor.isRemoved || processor !in processors) {
            // Picks the first processor that has not been removed. For example, with processors [A
            // removed, B], B becomes main. If all are removed, the change is deleted instead,
            // because `delete()` returns Unit, which this function also returns.
            processor = processors.asIterable().firstOrNull { !it.isRemoved } ?: return delete()
        }
    }

    fun canAccess(user: XdUser) = Companion.canAccess(user, processors.asIterable())

    /**
     * Null or empty text yields an empty list, and an `IOException` from unmarshalling is rethrown
     * as an unchecked `RuntimeException`.
     */
    fun getParsedCommandExecutionInfos(): Iterable<CommandExecutionInfo> {
        if (commandExecutionInfos.isNullOrEmpty()) {
            return listOf()
        }

        return try {
            CommandExecutionInfo.unmarshal(commandExecutionInfos!!)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Dispatches to the service found for the main processor's server, passing this change and the
     * possibly null user.
     */
    fun executeCommands(user: XdUser?) {
        serviceFactory.find(processor.server).executeCommands(this, user)
    }
}

/**
 * Runs a fresh query and copies the results into a list on each access.
 */
val XdIssue.vcsChanges: Iterable<XdVcsChange>
    get() {
        return XdVcsChange.query(XdVcsChange::issue.eq(this)).toList()
    }
