// Stand-in for the YouTrack host: rebuilding the stored "added" events of an entity type from its entities.
package jetbrains.youtrack.event.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

interface EventRecreationHandler {
    fun getEntityType(): String
    fun getStubs(): Sequence<EventRecreationStub>
}

/** One event to make: at [time] by [user], [entity] added to [issue] (or [memberName] changed). */
class EventRecreationStub(val time: Long, val user: XdUser?, val entity: Entity, val issue: XdIssue, val memberName: String?)
