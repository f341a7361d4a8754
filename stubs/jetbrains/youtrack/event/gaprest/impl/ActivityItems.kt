// Stand-in for the YouTrack host: activity items, the REST form of events.
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.gaprest.db.XodusDatabase

/** An item whose event added or removed entities. */
abstract class CreatedDeletedActivityItem<T>(private val _event: Event?) {
    val event: Event get() = _event ?: throw IllegalStateException("The activity item has no event")

    open val id: String get() = event.getActivityId()
    open val timestamp: Long get() = event.getTimestamp()
    open val author: User get() = XodusDatabase.wrap(User::class.java, event.getAuthor().entity)

    abstract fun getAdded(): List<T>
    abstract fun getRemoved(): List<T>
}

/** An item whose event changed a simple value. */
open class SimpleValueActivityItem<T>(val event: Event) {
    @Suppress("UNCHECKED_CAST")
    val added: T? get() = event.getNewValue() as T?

    @Suppress("UNCHECKED_CAST")
    val removed: T? get() = event.getOldValue() as T?
}

/** An item whose event changed a link. */
open class LinksActivityItem(val event: Event) {
    val added: List<Entity> get() = event.getAddedLinks().toList()
    val removed: List<Entity> get() = event.getRemovedLinks().toList()
}
