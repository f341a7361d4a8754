/*
 * Moves VCS-item mentions from a merged or deleted user to the user who takes over for them.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Component

@Component
class VcsMentionsUserMergeHandler : UserMergeHandler {
    override val priority: Int = 10000

    override fun userMerged(from: XdUser, into: XdUser) {
        XdAbstractVcsItem
                .filter { it.mentionedUsers.contains(from) }
                .asSequence()
                .forEach {
                    // Only items that mention the source user are visited, and each one swaps that
                    // user for the target.
                    it.mentionedUsers.remove(from)
                    it.mentionedUsers.add(into)
                }
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        // A deletion is handled exactly like a merge into the successor.
        userMerged(deleted, successor)
    }
}
