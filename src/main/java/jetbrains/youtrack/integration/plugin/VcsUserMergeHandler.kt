/*
 * Repoints VCS records from one user to another when users are merged or deleted. Each VCS change
 * and pull request whose user is the source, and each pull request change whose author is the
 * source, is reassigned to the target. A deletion is handled as a merge into the user returned by
 * XdDeletedUser.get().
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.persistent.XdDeletedUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import org.springframework.stereotype.Service

@Service
class VcsUserMergeHandler : UserMergeHandler {

    override val priority: Int = 10_000

    override fun userMerged(from: XdUser, into: XdUser) {
        // Each query compares only against from, so records already owned by into stay unchanged.
        XdVcsChange.all().filter { it.user eq from }.asSequence().forEach { it.user = into }
        XdPullRequest.all().filter { it.user eq from }.asSequence().forEach { it.user = into }
        XdPullRequestChange.all().filter { it.author eq from }.asSequence().forEach { it.author = into }
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        // The successor argument is not used, so VCS records go to the user from
        // XdDeletedUser.get() rather than to the successor.
        userMerged(deleted, XdDeletedUser.get())
    }

}
