/*
 * Presents a VCS change event as an activity item whose only added value is the event's target
 * change, with nothing removed. The id is derived from the target's id, and the author is resolved
 * with the same placeholder fallback VcsChange uses.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.gaprest.impl.CreatedDeletedActivityItem
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.persistence.XdVcsChange
import kotlinx.dnq.toXd

@RestPublic
open class VcsChangeActivityItem(_event: Event? = null) : CreatedDeletedActivityItem<VcsChange>(_event) {
    /**
     * Lazy, so the event target is read once and only when first needed.
     */
    private val targetVcsChange by lazy { event.target }

    /**
     * The target's id string X becomes "X.0-0".
     */
    open val id: String
        get() = "${targetVcsChange.toIdString()}.0-0"


    override val added: List<VcsChange>
        get() = listOf(XodusDatabase.wrap(VcsChange::class.java, targetVcsChange))

    override val removed: List<VcsChange>
        get() = listOf()

    open val author: User
        get() = targetVcsChange.toXd<XdVcsChange>().run {
            // Falls back to the unresolved-user placeholder bound to this change when no user is
            // linked.
            user?.entity?.let { XodusDatabase.wrap(User::class.java, it) }
                    ?: XodusDatabase.wrap(VcsUnresolvedUser::class, undefinedUserEntity, this)
        }
}
