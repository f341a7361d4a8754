/*
 * Exposes a stored pull request change as a read-only REST entity, deriving each value from the
 * underlying XdPullRequestChange held in xdEntity. The author, the numeric reason codes, the
 * reopened flag and the owning pull request are computed on read through readOnlyDelegate blocks,
 * while the reasons, fetch time and state are mapped fields. Access is granted through the parent
 * pull request's check for the logged-in user.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.TransactionTracking
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.integration.gap.wrapAsVcsUnresolvedUser
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import kotlinx.dnq.query.first

open class PullRequestChange : DatabaseEntity(), TransactionTracking {
    override val xdEntity by entityDelegate<XdPullRequestChange>()

    val author: User by readOnlyDelegate {
        // When no linked user is stored, the raw authorName is turned into an unresolved VCS user,
        // so author is never null.
        xdEntity.author?.let { XodusDatabase.wrap(User::class.java, it.entity) } ?: xdEntity.authorName.wrapAsVcsUnresolvedUser()
    }
    /**
     * A missing reason is reported as code 0, so a caller that reads only these bytes cannot tell
     * "no reason" apart from a reason whose code is 0.
     */
    val userNotFoundReason: Byte by readOnlyDelegate { noUserReason?.code ?: 0 }
    val hubUserNotFoundReason: Byte by readOnlyDelegate { noHubUserReason?.code ?: 0 }
    val noUserReason: NoUserReason? by directed_enum(NoUserReason::class.java)
    val noHubUserReason: NoUserReason? by directed_enum(NoUserReason::class.java)
    val fetched: Long? by long_nullable()
    val state: PullRequestState? by directed_enum(PullRequestState::class.java)

    // An open change that is not the first change of its pull request means the pull request was reopened
    val reopened: Boolean by readOnlyDelegate {
        val change = xdEntity
        val changes = change.parent.changes
        // The state check runs first, so for a change that is not open the parent's change list is
        // never read.
        change.state == XdPullRequestState.OPEN && changes.first() != change
    }
    val pullRequest: PullRequest by readOnlyDelegate { XodusDatabase.wrap(PullRequest::class.java, xdEntity.parent.entity) }

    /**
     * Visibility follows the parent pull request and not the change itself.
     */
    override fun isAccessible(): Boolean = xdEntity.parent.canAccess(loggedInUser)
}
