// Stand-in for the YouTrack host: what the event handlers collect during one flush.
package jetbrains.charisma.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.events.Event
import kotlinx.dnq.XdEntityType

/** The events of one flush: made by [author] (the user the transaction runs as) at [timestamp]. */
class InMemoryTransactionEventsData(val author: Entity?, val timestamp: Long) {
    val events = mutableListOf<Event>()
    val removed = mutableListOf<RemovedEntityData>()

    fun addRemovedEvent(data: RemovedEntityData) {
        removed += data
    }
}

/** An entity removed in the flush: its type, id, container, creation time and author. */
class RemovedEntityData(
    val entityType: XdEntityType<*>,
    val entityId: EntityId,
    val containerId: EntityId,
    val created: Long,
    val authorId: EntityId
)
