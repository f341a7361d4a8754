// Stand-in for the YouTrack host: event categories, events made from data, and the selection of an activity page.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.AddEntityCategoryMixin
import jetbrains.youtrack.event.category.EntityMemberEventCategoryMixin
import jetbrains.youtrack.event.category.IssueContainerEventCategoryMixin

/**
 * A category; what it accepts follows from its mixins: events on targets of its target type, member changes of
 * [EntityMemberEventCategoryMixin.acceptedMemberName] or additions of targets ([AddEntityCategoryMixin]), in issues
 * for [IssueContainerEventCategoryMixin].
 */
abstract class AbstractEventCategory : EventCategory {
    override val isGroupHead: Boolean get() = false

    /** The field the activity can be filtered by. */
    open fun getField(e: Event): IField<*>? = null

    override fun accepts(e: Event): Boolean {
        if (e.getTarget().type != getTargetType()) return false
        if (this is IssueContainerEventCategoryMixin && e.getContainer().type != "Issue") return false
        return when (this) {
            is EntityMemberEventCategoryMixin -> e.getMemberName() == acceptedMemberName
            is AddEntityCategoryMixin -> e.getMemberName() == null && e.getAddedLinks().any()
            else -> false
        }
    }
}

/** An event made from data on request (not stored), shown in the activity of [container]. */
abstract class AbstractDummyEvent(private val container: Entity) : Event {
    override val marker: Int? = EventMarker.current
    override fun getContainer(): Entity = container
}

/** What an activity page asks for: a time interval (inclusive) and an author. */
class EventSelector(val from: Long? = null, val to: Long? = null, val author: Entity? = null) {
    fun createTimeIntervalNode(propertyName: String): NodeBase? =
        if (from == null && to == null) null else PropertyRange(propertyName, from ?: Long.MIN_VALUE, to ?: Long.MAX_VALUE)
}
