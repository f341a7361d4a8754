/*
 * Reassigns every VCS change authored by one user to another when users are merged, and to the
 * shared deleted-user placeholder when a user is deleted.
 */
package jetbrains.youtrack.integration.service

import jetbrains.charisma.persistent.xdDeletedUser
import jetbrains.charisma.service.XdUserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChange
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class VcsUserMergeHandler : XdUserMergeHandler {

    override fun userMerged(from: XdUser, into: XdUser) {
        XdVcsChange.all().query(XdVcsChange::user eq from).asSequence().forEach {
            it.user = into
        }
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        // The successor is ignored here: changes of a deleted user go to xdDeletedUser rather than
        // to the successor.
        userMerged(deleted, xdDeletedUser)
    }

    override fun priority(): Int {
        return 10000
    }
}
