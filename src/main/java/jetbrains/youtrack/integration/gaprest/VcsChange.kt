/*
 * Exposes a stored VCS change as a REST resource: most properties are delegates that read
 * persisted fields directly, while the derived ones (author, reason codes, commands, processors,
 * URLs) are computed on each read from the XdVcsChange returned by getXdEntity. The urls list
 * depends on processors, so the order set there is the order of the URLs. Access is checked
 * against the currently logged-in user.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.TransactionTracking
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.byte
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.integration.persistence.XdVcsChange
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

open class VcsChange() : DatabaseEntity(), TransactionTracking, Secured {

    val userName: String? by string()
    open val user: User? by directed(User::class)

    // Falls back to an unresolved placeholder user when the change has no known author
    open val author: User by readOnlyDelegate {
        getXdEntity().user?.let { XodusDatabase.wrap(User::class.java, it.entity) }
                ?: XodusDatabase.wrap(VcsUnresolvedUser::class, undefinedUserEntity, getXdEntity())
    }

    /**
     * A missing reason is reported as 0 rather than null, so clients always receive a byte; for
     * example, a null noUserReason yields 0.
     */
    val userNotFoundReason: Byte by readOnlyDelegate { noUserReason?.code ?: 0.toByte() }
    val hubUserNotFoundReason: Byte by readOnlyDelegate { noHubUserReason?.code ?: 0.toByte() }
    val noUserReason: NoUserReason? by directed_enum(NoUserReason::class)
    val noHubUserReason: NoUserReason? by directed_enum(NoUserReason::class)
    val date: Long? by long_nullable()

    val fetched: Long? by long_nullable()
    /**
     * The persisted field is named "comment" but is exposed here as text.
     */
    val text: String? by text().by("comment")
    open var version: String? by string()
    val branch: String? by string()
    val files: Int by integer()
    var issue: Issue? by directed(Issue::class)
    open val commands: List<ParsedCommand> by readOnlyDelegate {
        // Each stored command execution info becomes one ParsedCommand, in the order the entity
        // returns them.
        return@readOnlyDelegate getXdEntity().commandExecutionInfos_2.map { ParsedCommand(it) }
    }

    var state: Byte by byte()

    // The primary processor comes first, followed by all the others
    open val processors: List<ChangesProcessor> by readOnlyDelegate {
        // The primary processor is excluded from the full set so that it is not listed twice.
        val original = getXdEntity().processor
        (listOf(original) + getXdEntity().processors.exclude(original).toList()).map(changesProcessorAwareCollection::wrap)
    }

    /**
     * Exposes the persisted "id" field under the name idLocal.
     */
    val idLocal: Long? by long_nullable().by("id")

    val urls: List<String> by readOnlyDelegate {
        // Processors the current user cannot access contribute no URL, so the list may be shorter
        // than processors or empty.
        processors.filter { it.canAccess() }.map { it.getXdEntity().getChangeUrl(getXdEntity()) }
    }

    /**
     * All derived properties go through this conversion of the underlying entity.
     */
    override fun getXdEntity(): XdVcsChange = entity.toXd()

    override fun updateFrom(that: Entity) {
        apply(that) { }
    }

    override fun canAccess(): Boolean {
        // Delegates to the change's own check for the logged-in user.
        return getXdEntity().canAccess(xdLoggedInUser)
    }
}
