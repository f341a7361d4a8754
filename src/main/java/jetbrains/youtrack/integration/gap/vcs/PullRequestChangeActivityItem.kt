/*
 * Reports the creation of a pull request change as an activity item. The event's target is the
 * only added element, and nothing is ever removed. The target entity and its typed Xd view are
 * each resolved lazily, once per instance, and then shared by the id, author and pullRequest
 * getters.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.CreatedDeletedActivityItem
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.wrapAsVcsUnresolvedUser
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import kotlinx.dnq.toXd

@RestInternal
open class PullRequestChangeActivityItem(_event: Event? = null) : CreatedDeletedActivityItem<PullRequestChange>(_event) {

    private val targetPullRequestChange by lazy { event.getTarget() }
    private val xdTargetPullRequestChange by lazy { targetPullRequestChange.toXd<XdPullRequestChange>() }

    /**
     * The identifier is the target's id string plus a fixed ".0-0" suffix.
     */
    override val id: String
        get() = targetPullRequestChange.toIdString() + ".0-0"

    override fun getAdded(): List<PullRequestChange> = listOf(XodusDatabase.wrap(PullRequestChange::class.java, targetPullRequestChange))
    override fun getRemoved(): List<PullRequestChange> = emptyList()
    /**
     * Falls back to an unresolved user built from authorName when the change has no linked user
     * entity.
     */
    override val author: User
        get() = xdTargetPullRequestChange.author?.entity?.let { XodusDatabase.wrap(User::class.java, it) }
            ?: xdTargetPullRequestChange.authorName.wrapAsVcsUnresolvedUser()

    /**
     * Rewraps the change's parent as a PullRequest each time it is read.
     */
    val pullRequest: PullRequest
        get() = XodusDatabase.wrap(PullRequest::class.java, xdTargetPullRequestChange.parent.entity)
}
