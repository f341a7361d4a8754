/*
 * Exposes a stored VCS change record as a REST entity. Most properties read straight from the
 * underlying xdEntity. Derived views build the author, a plain-text preview of the change text,
 * the ordered processor list and per-processor URLs from that record. Read and update permission
 * checks go through the security service. An incoming update only changes the state, and running
 * the workflow depends on that change.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.TransactionTracking
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.byte
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.api.service.markupRenderFactory
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.toKt
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.gap.changesProcessorAwareCollection
import jetbrains.youtrack.integration.gap.wrapAsVcsUnresolvedUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.urlProvider
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.toList

open class VcsChange() : DatabaseEntity(), TransactionTracking, Secured {
    override val xdEntity: XdVcsChange by entityDelegate()

    val userName: String? by string()

    open val user: User? by directed(User::class.java)

    // Falls back to an unresolved user built from the VCS user name
    open val author: User by readOnlyDelegate {
        xdEntity.user?.let { XodusDatabase.wrap(User::class.java, it.entity) } ?: xdEntity.userName.wrapAsVcsUnresolvedUser()
    }

    val noUserReason: NoUserReason? by directed_enum(NoUserReason::class.java)

    val noHubUserReason: NoUserReason? by directed_enum(NoUserReason::class.java)

    val date: Long by long()

    val fetched: Long? by long_nullable()

    val text: String? by text().by("comment")

    @Deprecated("use text")
    open val message: String? by readOnlyDelegate { xdEntity.text }

    /**
     * Renders the stored text as markup with HTML stripped, using the linked issue as context;
     * with no linked issue the context is null.
     */
    open val textPreview: String by readOnlyDelegate { markupRenderFactory.createBuilder().contextTextContainer(issue?.xdEntity).noHtml().render(xdEntity.text) }

    open var version: String? by string()

    val branch: String? by string()

    val files: Int by integer()

    var issue: Issue? by directed(Issue::class.java)

    open val commands: List<ParsedCommand> by readOnlyDelegate { xdEntity.getCommandExecutionInfos().map(::ParsedCommand) }

    var state: Byte by byte()

    // The primary processor goes first, followed by the remaining ones
    open val processors: List<ChangesProcessor> by readOnlyDelegate {
        // The primary processor is excluded from the rest, so it appears exactly once. For
        // example, a primary P with processors {P, Q} gives [P, Q].
        val original = xdEntity.processor
        (listOf(original) + xdEntity.processors.exclude(original).toList()).map(changesProcessorAwareCollection::wrap)
    }

    val idLocal: Long? by long_nullable().by("id")

    val urls: List<String> by readOnlyDelegate {
        // Processors the caller cannot access are dropped, so the list can be shorter than
        // processors, while keeping their order. Each remaining processor's URL provider builds
        // one URL for this change.
        processors.filter { it.canAccess() }.map {
            val processor = it.xdEntity
            processor.urlProvider.urlOf(processor, xdEntity)
        }
    }

    @RestInternal
    var mentionedUsers by directed_many(User::class.java)

    @RestInternal
    var mentionedIssues by directed_many(Issue::class.java)

    @RestInternal
    open val mentionedArticles: List<DatabaseEntity> by readOnlyDelegate {
        // Each mentioned article is converted to its REST entity form.
        xdEntity.mentionedArticles.asIterable().map { it.toKt() }
    }

    override fun isAccessible(): Boolean =
        security.isAccessible(xdEntity)


    /**
     * Checks the UPDATE operation, unlike isAccessible, which only checks read access.
     */
    override fun canUpdate(): Boolean {
        return security.isAccessible(xdEntity, Operation.UPDATE)
    }

    /**
     * Only state is taken from the incoming entity; every other provided field is ignored.
     */
    override fun updateFrom(that: Entity) {
        if (that.provides(VcsChange::state) && that is VcsChange) {
            // An equal state is a no-op, so the workflow is not triggered again. For example,
            // incoming 2 against stored 2 applies nothing. The new state is applied before the
            // workflow runs, so the workflow sees it.
            if (that.state != xdEntity.state) {
                this.apply(that, VcsChange::state)
                vcsChangesService.triggerWorkflow(xdEntity)
            }
        }
    }
}
