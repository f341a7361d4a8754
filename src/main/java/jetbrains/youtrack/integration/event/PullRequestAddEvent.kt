/*
 * Presents one pull request change as an add event on an issue. The issue's entity goes to the
 * base class, while the id, target, timestamp and author all come from the change. The activity id
 * is the change's xdId followed by the fixed suffix ".0-0", so an xdId of "x" gives "x.0-0".
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.persistent.XdUndefinedUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

class PullRequestAddEvent(private val pullRequestChange: XdPullRequestChange, issue: XdIssue) : AbstractDummyEvent(issue.entity) {
    override fun getId(): Long = pullRequestChange.entityId.localId

    override fun getActivityId(): String = "${pullRequestChange.xdId}.0-0"

    override fun getTarget(): Entity = pullRequestChange.entity

    override fun getTimestamp(): Long = pullRequestChange.date

    /**
     * A missing author is replaced by XdUndefinedUser, so this never returns null.
     */
    override fun getAuthor(): XdUser = pullRequestChange.author ?: XdUndefinedUser.get()

    /**
     * The category is looked up by bean name on every call.
     */
    override fun getCategory(): EventCategory = ServiceLocator.getBean("pullRequestChangeCategory") as EventCategory
}
