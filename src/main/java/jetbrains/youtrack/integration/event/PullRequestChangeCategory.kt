/*
 * Defines the event category for pull request changes and marks it as a group head. It targets
 * XdPullRequestChange entities and wraps a raw target as a PullRequestChange REST object. Events
 * are turned into PullRequestChangeProxyEvent and PullRequestChangeActivityItem objects. Spring
 * registers the component under its default name, pullRequestChangeCategory, which is the name
 * PullRequestAddEvent and the event source use to find it.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.AddEntityCategoryMixin
import jetbrains.youtrack.event.category.IssueContainerEventCategoryMixin
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.vcs.PullRequestChange
import jetbrains.youtrack.integration.gap.vcs.PullRequestChangeActivityItem
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import org.springframework.stereotype.Component

@RestInternal
@Component
open class PullRequestChangeCategory : AbstractEventCategory(), AddEntityCategoryMixin, IssueContainerEventCategoryMixin {
    override fun getTargetType(): String = XdPullRequestChange.entityType

    override fun wrapTarget(target: Entity): PullRequestChange = XodusDatabase.wrap(PullRequestChange::class.java, target)

    override fun createProxyEvent(e: Event): Event = PullRequestChangeProxyEvent(e, this)

    /**
     * A new VcsChangeFilterField is built on each call, whatever the event.
     */
    override fun getField(e: Event): IField<*>? = VcsChangeFilterField()

    override fun createActivity(e: Event): PullRequestChangeActivityItem = PullRequestChangeActivityItem(e)

    override val isGroupHead: Boolean = true
}
