/*
 * Persists a VCS commit attached to an issue, with the set of processors that supply or can see
 * it, and adds issue-side helpers to list changes and find one by version. Changes are usually
 * created from a CommonChangeDTO by the companion's new(change). It fills the fields, makes the
 * first DTO processor the main one and logs a creation statistic. The main processor is kept
 * inside the processor set: the processor setter adds it, removeProcessor moves main before
 * removing, and beforeFlush repairs or deletes a change whose main processor is gone. Command
 * execution records live in a serialized blob that is read back on demand.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import java.io.IOException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.misc.CommandExecutionInfo
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import jetbrains.youtrack.persistent.lazyTransactionTimestamp
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdByteProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

var XdIssue.hasImportedVcsChanges by xdBooleanProp("\$\$hasImportedVcsChanges\$\$")

/**
 * Deleting an issue cascades to its changes, while deleting a change only clears it from this
 * list; the change-side link at the issue property mirrors these policies.
 */
val XdIssue.vcsChanges: XdMutableQuery<XdVcsChange> by xdLink0_N(XdVcsChange::issue, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

/**
 * No sort is applied, so if several changes share a version, this code does not fix which one is
 * returned.
 */
fun XdIssue.findChangeByVersion(version: String?): XdVcsChange? {
    return vcsChanges.filter { it.version eq version }.firstOrNull()
}

@ApiClass
@ApiDoc("Represents a commit that is attached to an issue.")
@ApiSince("2018.1.38923")
@ApiVisualIgnore
class XdVcsChange(entity: Entity) : XdAbstractVcsItem(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange", TransientStoreContainer) {
        /**
         * The escaped dollar makes this the literal text "${revision}", not a string template.
         */
        const val REVISION: String = "\${revision}"

        // change states
        const val DEFAULT: Byte = 0
        const val MANUALLY_ATTACHED: Byte = 1
        const val DETACHED: Byte = 2

        // legacy change state
        const val LEGACY: Byte = 3

        /**
         * Throws IllegalArgumentException when the DTO has no issue, and first() throws when its
         * processor list is empty.
         */
        fun new(change: CommonChangeDTO): XdVcsChange {

            val entity = change.issue ?: throw IllegalArgumentException("Change doesn't contain issue")

            // The no-argument new() goes through the overridden new(init) below, so date is
            // stamped before this block runs and may be overwritten by it.
            return new().apply {
                issue = entity

                // the first item of processors is considered as 'main'
                processor = change.processors.first()
                // The processor setter has already added the main processor to the set; this adds
                // the others.
                processors.addAll(change.processors)

                userName = change.displayName
                // Falls back to the transaction timestamp when the DTO carries no date.
                date = change.date?.let { DateTime(it) } ?: DateTime(lazyTransactionTimestamp)
                text = change.comment
                version = change.version
                branch = change.branch
                files = change.files
                user = change.user
                noUserReason = change.noUserReason
                noHubUserReason = change.noHubUserReason
                state = change.state

                // The server-wide event is logged for every change, and the user-scoped event only
                // when the DTO names a user.
                statisticsService.logServerEvent((ServiceLocator.getBean("vcsChangeCreated") as StatisticsProvider))
                change.user?.let { user ->
                    try {
                        // The temporary principal attributes the event to the change's user;
                        // finally unsets it even if logging throws.
                        principalManager.setTemporaryServerPrincipal(user)
                        statisticsService.logEvent((ServiceLocator.getBean("vcsChangeCreated") as StatisticsProvider))
                    } finally {
                        principalManager.unsetTemporaryServerPrincipal()
                    }
                }
            }
        }

        /**
         * Wraps the caller's init so the date is stamped first, and init can still replace it.
         */
        override fun new(init: XdVcsChange.() -> Unit): XdVcsChange {
            return super.new(XdVcsChangeNewInit(init))
        }

        /**
         * True if at least one processor lets the user see changes; an empty iterable gives false.
         */
        fun canAccess(user: XdUser, processors: Iterable<XdVcsChangeProcessor>): Boolean {
            return processors.any { it.canSeeChanges(user) }
        }

        fun filterByMainProcessor(processor: XdVcsChangeProcessor): XdQuery<XdVcsChange> {
            // Matches changes where the processor is the main one or merely a member of the set.
            return filter { (it.mainProcessor eq processor) or it.processors.contains(processor) }
        }

        /**
         * Refuses (false) only when the processor is main and the set has at most one entry. For
         * example, with {A, B} and main A, removing A makes B main and returns true; with {A} and
         * main A, removing A returns false and changes nothing.
         */
        fun XdVcsChange.removeProcessor(processor: XdVcsChangeProcessor): Boolean {
            if (processors.size() > 1 || (mainProcessor != processor)) {
                if (mainProcessor == processor) {
                    // Takes the first other processor in iteration order as the new main.
                    mainProcessor =
                        processors.asSequence().filter(XdVcsChangeOtherProcessorFilter(processor)).first()
                }
                processors.remove(processor)
                return true
            }

            return false
        }
    }

    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    @ApiDoc("The version number of the change. For a Git-based VCS, the revision hash.")
    @ApiSince("2018.1.38923")
    var version: String? by xdStringProp()

    /**
     * Built lazily by the factory and cached by the provider; deleting the issue deletes this
     * change, and deleting this change only clears the link.
     */
    override var issue: XdIssue by XdPropertyCachedProvider(
        XdVcsChangeIssueLinkFactory(
            XdVcsChangeIssueVcsChangesProperty, null, null, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE
        )
    )

    /**
     * Serialized form of the command execution records; read it through getCommandExecutionInfos.
     */
    var commandExecutionInfos: String? by xdBlobStringProp()

    /**
     * Holds one of the companion's state bytes; new(change) copies the DTO value without checking
     * it.
     */
    var state: Byte by xdByteProp()

    /**
     * A list of processors which can provide/see the change.
     */
    val processors: XdMutableQuery<XdVcsChangeProcessor> by xdLink1_N(XdVcsChangeProcessor, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The main processor.
     */
    internal var mainProcessor: XdVcsChangeProcessor? by xdLink0_1(XdVcsChangeProcessor, dbPropertyName = "processor")
        /**
         * Outside writes go through the processor setter, so the main processor is also added to
         * the set.
         */
        private set

    /**
     * Without a stored main, the first processor in the set is used; with an empty set, first()
     * throws.
     */
    override var processor: XdVcsChangeProcessor
        get() = mainProcessor ?: processors.first()
        set(value) {
            processors.add(value)
            mainProcessor = value
        }

    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    @ApiDoc("A unique identifier. Used by some CI servers in addition to version.")
    @ApiSince("2018.1.38923")
    var id: Long by xdLongProp()

    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    @ApiDoc("The date when the VCS change was retrieved from the change processor.")
    @ApiSince("2018.1.39547")
    var fetched: Long? by xdNullableLongProp()

    /**
     * Prefers fetched, then the date in milliseconds; with neither, it throws a message naming the
     * entity id and the issue's readable id.
     */
    val created: Long
        get() = fetched ?: date?.millis ?: throw RuntimeException("VcsChange [${entity.toIdString()}:${issue.idReadable} has no creation time")

    override fun beforeFlush() {
        super.beforeFlush()

        // A change with no processors is deleted at flush.
        if (processors.size() == 0) {
            delete()
        } else {
            // For example, if main A was removed but B is still in the set, B becomes main; if
            // every processor in the set is removed, the change is deleted.
            if (!isDefined(XdVcsChangeProcessorProperty) || processor.isRemoved || processor !in processors) {
                val p = processors.asIterable().firstOrNull { it.isRemoved.not() }
                if (p != null) {
                    processor = p
                } else {
                    delete()
                }
            }
        }
    }

    fun getCommandExecutionInfos(): List<CommandExecutionInfo> {
        // A null or empty blob gives an empty list without parsing.
        return if (commandExecutionInfos.isNullOrEmpty()) {
            emptyList()
        } else {
            try {
                CommandExecutionInfo.unmarshal(commandExecutionInfos)
            } catch (e: IOException) {
                // The IOException is rethrown unchecked.
                throw RuntimeException(e)
            }
        }
    }

    fun executeCommands(user: XdUser?) {
        // The user may be null; handling is left to vcsChangesService.
        vcsChangesService.executeCommands(this, user)
    }
}
