/*
 * Presents a VCS change linked to an issue as a synthetic add event on that issue. The id,
 * activity id, timestamp and author are all taken from the change, and the change entity is both
 * the target and the only added link.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.persistent.XdUndefinedUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

class VcsChangeAddEvent(private val vcsChange: XdVcsChange, issue: XdIssue)
    : AbstractDummyEvent(issue.entity) {

    override fun getId(): Long {
        // Only the local part of the change's entity id is used.
        return vcsChange.entityId.localId
    }

    override fun getActivityId(): String {
        // Appends ".0-0" to the change's id, so an id "abc" gives "abc.0-0".
        return vcsChange.xdId + ".0-0"
    }

    override fun getTarget(): Entity {
        return vcsChange.entity
    }

    override fun getTimestamp(): Long {
        return vcsChange.date.millis
    }

    override fun getAuthor(): XdUser {
        // A change with no user is reported under the undefined user.
        return vcsChange.user ?: XdUndefinedUser.get()
    }

    override fun getCategory(): EventCategory {
        return ServiceLocator.getBean("vcsChangeCategory") as EventCategory
    }

    override fun getAddedLinks(): Iterable<Entity> {
        return listOf(vcsChange.entity)
    }
}
