/*
 * Supplies the hooks that a generic issue change handler calls to record events for pull request
 * changes. Each event is attached to the issue that owns the change's parent. Changes on draft
 * issues are skipped, and bookkeeping properties and links are left out of change tracking.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.AbstractIssueChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.getEventDebugInfo
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.persistent.XdUndefinedUser

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
class PullRequestChangeHandler : AbstractIssueChangeHandler<XdPullRequestChange>() {
    /**
     * When the change has no author, this falls back to the undefined user, so the result is never
     * null.
     */
    protected override fun lookUpForOriginalAuthor(target: XdPullRequestChange): XdUser {
        return target.author ?: XdUndefinedUser.get()
    }

    protected override fun isNew(target: XdPullRequestChange): Boolean = target.isNew

    /**
     * Pull request changes always count as alive and never as marked deleted, so no
     * deleted-property name is given either.
     */
    protected override fun isAlive(target: XdPullRequestChange): Boolean = true

    protected override fun isMarkedAsDeleted(target: XdPullRequestChange): Boolean = false

    protected override fun getDeletedPropertyName(): String? = null

    /**
     * A change whose parent's issue is a draft produces no events.
     */
    protected override fun isIgnored(target: XdPullRequestChange): Boolean = target.parent.issue.isDraft

    protected override fun getIgnoredProps(): Set<String> = IGNORED_PROPERTIES

    protected override fun getIgnoredLinks(): Set<String> = IGNORED_LINKS

    /**
     * The fetched and date fields both receive the same creation time, and the creator argument is
     * not stored.
     */
    protected override fun setCreationTime(target: XdPullRequestChange, createdBy: XdUser, created: Long) {
        target.fetched = created
        target.date = created
    }

    public override fun getTargetEntityType(): String = XdPullRequestChange.entityType

    public override fun getEventContainer(target: XdPullRequestChange): XdEntity = target.parent.issue

    /**
     * An event with an undefined author is allowed unless strict mode is on. In strict mode,
     * creation fails with the entity type and the event's debug info.
     */
    public override fun onUndefinedAuthorEvent(event: XdAbstractEvent) {
        if (strictMode) {
            throw RuntimeException("Created ${getTargetEntityType()} event ${getEventDebugInfo(event)} with undefined author")
        }
    }

    companion object {
        /**
         * These names are returned as the ignored properties and links, so edits to them alone are
         * not tracked.
         */
        private val IGNORED_PROPERTIES = setOf("authorName", "fetched", "date")
        private val IGNORED_LINKS = setOf("parent", "author", "noUserReason", "noHubUserReason", "state")
    }
}
