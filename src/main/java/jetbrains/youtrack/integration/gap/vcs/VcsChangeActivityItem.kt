/*
 * Reports the creation of a VCS change as a public activity item. The event's target is resolved
 * once and returned as the single added VcsChange. The removed list is always empty. The
 * identifier is the target's id plus ".0-0". The author is resolved from the linked user or,
 * failing that, the stored user name.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.gaprest.impl.CreatedDeletedActivityItem
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.wrapAsVcsUnresolvedUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.toXd

@RestPublic
open class VcsChangeActivityItem(_event: Event? = null) : CreatedDeletedActivityItem<VcsChange>(_event) {

    private val targetVcsChange by lazy { event.getTarget() }

    override val id: String
        get() = targetVcsChange.toIdString() + ".0-0"

    override fun getAdded(): List<VcsChange> = listOf(XodusDatabase.wrap(VcsChange::class.java, targetVcsChange))
    override fun getRemoved(): List<VcsChange> = emptyList()
    override val author: User
        get() {
            // The typed view is rebuilt on every read of author and is not cached.
            val xdVcsChange = targetVcsChange.toXd<XdVcsChange>()
            return xdVcsChange.user?.entity?.let { XodusDatabase.wrap(User::class.java, it) }
                ?: xdVcsChange.userName.wrapAsVcsUnresolvedUser()
        }
}
