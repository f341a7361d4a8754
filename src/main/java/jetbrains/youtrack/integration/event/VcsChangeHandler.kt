/*
 * Turns stored VCS change modifications into issue events through the base issue change handler,
 * supplying each change's author, issue container and creation time. Changes on draft issues are
 * ignored, and most of the change's own properties and links are listed as ignored. Removals skip
 * the base handling: handle records a removed-entity entry built from the snapshot and returns.
 */
package jetbrains.youtrack.integration.event

import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.event.RemovedEntityData
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.AbstractIssueChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.getEventDebugInfo
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.persistent.XdUndefinedUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class VcsChangeHandler : AbstractIssueChangeHandler<XdVcsChange>() {
    /**
     * A change without a linked user is attributed to the undefined-user placeholder rather than
     * to null.
     */
    override fun lookUpForOriginalAuthor(target: XdVcsChange): XdUser {
        return target.user ?: XdUndefinedUser.get()
    }

    override fun isNew(target: XdVcsChange): Boolean {
        return target.isNew
    }

    /**
     * VCS changes are never reported as soft-deleted and always count as alive; with no deleted
     * property name either, removal is handled only in handle below.
     */
    override fun isMarkedAsDeleted(target: XdVcsChange): Boolean {
        return false
    }

    override fun isAlive(target: XdVcsChange): Boolean {
        return true
    }

    override fun getDeletedPropertyName(): String? {
        return null
    }

    override fun isIgnored(target: XdVcsChange): Boolean {
        // Changes attached to draft issues are not handled.
        return target.issue.isDraft
    }

    override fun getIgnoredProps(): Set<String> {
        return IGNORED_PROPERTIES
    }

    override fun getIgnoredLinks(): Set<String> {
        return IGNORED_LINKS
    }

    /**
     * Only the timestamp is stored, in fetched; the createdBy user is not written to the change.
     */
    override fun setCreationTime(target: XdVcsChange, createdBy: XdUser, created: Long) {
        target.fetched = created
    }

    override fun getTargetEntityType(): String {
        return XdVcsChange.entityType
    }

    override fun getEventContainer(target: XdVcsChange): XdEntity? {
        return target.issue
    }

    /**
     * Outside strict mode, an event with an undefined author is accepted without error.
     */
    override fun onUndefinedAuthorEvent(event: XdAbstractEvent) {
        if (strictMode) {
            throw RuntimeException("Created " + getTargetEntityType() + " event " + getEventDebugInfo(event) + " with undefined author")
        }
    }

    override fun handle(change: TransientEntityChange, data: InMemoryTransactionEventsData,
                        marker: EventMarker?, eventOriginId: String?) {
        // The removed transient entity is read through its snapshot, which gives the values it
        // held before removal.
        if (change.changesTracker.isRemoved(change.transientEntity)) {
            val vcsChange = change.snapshotEntity.toXd<XdVcsChange>()
            // The author falls back to the undefined user's id when the change has no user,
            // matching lookUpForOriginalAuthor.
            data.addRemovedEvent(RemovedEntityData(
                    entityType = XdVcsChange,
                    entityId = vcsChange.entityId,
                    containerId = vcsChange.issue.entityId,
                    created = vcsChange.created,
                    authorId = vcsChange.user?.entityId ?: XdUndefinedUser.get().entityId
            ))
            // Returning here keeps the base handler from also processing the removed change.
            return
        }

        super.handle(change, data, marker, eventOriginId)
    }

    companion object {
        /**
         * The text property is named by its database name from XdAbstractVcsItem, while the rest
         * use their Kotlin property names.
         */
        private val IGNORED_PROPERTIES = setOf(
                XdVcsChange::userName.name,
                XdVcsChange::noUserReason.name,
                XdVcsChange::noHubUserReason.name,
                XdVcsChange::date.name,
                XdVcsChange::branch.name,
                XdVcsChange::files.name,
                XdAbstractVcsItem::text.getDBName(),
                XdVcsChange::version.name,
                XdVcsChange::commandExecutionInfos.name,
                XdVcsChange::id.name,
                XdVcsChange::fetched.name
        )

        private val IGNORED_LINKS = setOf(
                XdVcsChange::user.name,
                XdVcsChange::issue.name,
                XdVcsChange::processors.name,
                XdVcsChange::processor.name,
                XdAbstractVcsItem::mentionedIssues.getDBName(),
                XdAbstractVcsItem::mentionedUsers.getDBName(),
                XdAbstractVcsItem::mentionedArticles.getDBName()
        )
    }
}
