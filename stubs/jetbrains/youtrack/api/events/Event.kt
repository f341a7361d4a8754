// Stand-in for the YouTrack host: an event of an issue's activity stream.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser

interface Event {
    /** The id of the event marker active when the event was made (compared with `EventMarker.id`), or null. */
    val marker: Int?

    fun getId(): Long
    fun getActivityId(): String
    /** The entity the event is about (a commit, a pull-request change ...). */
    fun getTarget(): Entity
    /** The entity whose activity stream shows the event (the issue). */
    fun getContainer(): Entity
    fun getTimestamp(): Long
    fun getAuthor(): XdUser
    fun getCategory(): EventCategory
    /** The member the event changed ("state" ...) or null for an added or removed entity. */
    fun getMemberName(): String? = null
    fun getAddedLinks(): Iterable<Entity> = emptyList()
    fun getRemovedLinks(): Iterable<Entity> = emptyList()
    /** For a changed property: its value before and after. */
    fun getOldValue(): Any? = null
    fun getNewValue(): Any? = null
    /** Whether the logged-in user may see the event. */
    fun isVisible(): Boolean = true
}

/** A kind of event: it accepts events, wraps their targets and makes their proxies and activity items. */
interface EventCategory {
    /** Whether the category heads a group of activity items. */
    val isGroupHead: Boolean get() = false
    /** The entity type of the targets of the events it accepts. */
    fun getTargetType(): String
    fun accepts(e: Event): Boolean
    fun wrapTarget(target: Entity): Any
    /** The event as the logged-in user sees it (its visibility). */
    fun createProxyEvent(e: Event): Event
    fun createActivity(e: Event): Any
}
