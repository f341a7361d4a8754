/*
 * Turns the removal of a VCS change entity into a ring-buffer entry that carries the issue, the
 * removed entity, both timestamps and both authors. The entry reports the VCS change category and
 * checks access through the project's VCS changes processors.
 */
package jetbrains.youtrack.integration.event

import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.event.RemovedEntityData
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.integration.persistence.vcsChangesProcessors
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component
class RemovedVcsChangeEventHandlerImpl : EventHandler {
    override fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, target: RemovedEntityData, data: InMemoryTransactionEventsData) {
        val author = data.author
        // A removal is published only if its entity type equals XdVcsChange and the transaction
        // has an author. Otherwise the buffer is not touched.
        if (author != null && target.entityType == XdVcsChange) {
            // The container id becomes the issue. The created time is the entity's own creation
            // time, and the timestamp is taken from the transaction data.
            txn.next.set(VcsChangeRemovedDTO(target.containerId, target.entityId, target.created, data.timestamp, target.authorId, author.id))
        }
    }

    data class VcsChangeRemovedDTO(val issue: EntityId, val target: EntityId, override val created: Long, override val timestamp: Long,
                                   override val entityAuthor: EntityId, override val changeAuthor: EntityId) : EntityRemovedDTO {
        override fun getCategory(): EventCategory {
            // The category bean is looked up by name on each call.
            return ServiceLocator.getBean("vcsChangeCategory") as EventCategory
        }

        override fun isAccessible(user: XdUser, project: XdProject): Boolean {
            // Access is judged against the project's VCS changes processors, not against the
            // removed entity.
            return XdVcsChange.canAccess(user, project.vcsChangesProcessors.asIterable())
        }
    }
}
