// Stand-in for the YouTrack host: the handlers that turn the changes of a flush into stored events of an issue.
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.event.RemovedEntityData
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.SnapshotEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdUndefinedUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel

/**
 * Makes the events of one changed entity of [getTargetEntityType]: for a new one, its creation time and an "added"
 * event by its original author; for a changed one, one event per changed property or link that is not ignored.
 * Removed entities make no event here (a handler may report them with `data.addRemovedEvent`).
 */
abstract class AbstractIssueChangeHandler<T : XdEntity> {
    /** When set, events with an undefined author are errors. */
    var strictMode = false

    protected abstract fun lookUpForOriginalAuthor(target: T): XdUser
    protected abstract fun isNew(target: T): Boolean
    protected abstract fun isAlive(target: T): Boolean
    protected abstract fun isMarkedAsDeleted(target: T): Boolean
    protected abstract fun getDeletedPropertyName(): String?
    protected abstract fun isIgnored(target: T): Boolean
    protected abstract fun getIgnoredProps(): Set<String>
    protected abstract fun getIgnoredLinks(): Set<String>
    protected abstract fun setCreationTime(target: T, createdBy: XdUser, created: Long)
    abstract fun getTargetEntityType(): String
    abstract fun getEventContainer(target: T): XdEntity?
    protected open fun onUndefinedAuthorEvent(event: XdAbstractEvent) {}

    open fun handle(change: TransientEntityChange, data: InMemoryTransactionEventsData, marker: EventMarker?, eventOriginId: String?) {
        if (change.changeType == EntityChangeType.REMOVE) return
        @Suppress("UNCHECKED_CAST")
        val target = XdModel.toXd(change.transientEntity) as T
        if (!isAlive(target) || isMarkedAsDeleted(target) || isIgnored(target)) return
        val container = getEventContainer(target) ?: return
        if (isNew(target)) {
            val author = lookUpForOriginalAuthor(target)
            setCreationTime(target, author, data.timestamp)
            add(data, XdAbstractEvent("${target.xdId}.0-0", target.entity, container.entity, data.timestamp, author, marker?.id,
                addedLinks = listOf(target.entity)))
            return
        }
        val author = data.author?.let { XdModel.toXd(it) as XdUser } ?: lookUpForOriginalAuthor(target)
        val old = SnapshotEntity(change.transientEntity)
        for (name in change.changedProperties - getIgnoredProps() - setOfNotNull(getDeletedPropertyName())) {
            val value = target.entity.getProperty(name) ?: target.entity.getBlobString(name)
            add(data, XdAbstractEvent("${target.xdId}.${EventProducerImpl.nextId()}-0", target.entity, container.entity, data.timestamp,
                author, marker?.id, memberName = name, oldValue = old.getProperty(name) ?: old.getBlobString(name), newValue = value))
        }
        for (name in change.changedLinks - getIgnoredLinks()) {
            val before = old.getLinks(name).toList()
            val now = target.entity.getLinks(name).toList()
            add(data, XdAbstractEvent("${target.xdId}.${EventProducerImpl.nextId()}-0", target.entity, container.entity, data.timestamp,
                author, marker?.id, memberName = name, addedLinks = now - before.toSet(), removedLinks = before - now.toSet()))
        }
    }

    /** Keeps the event if some category accepts it. */
    private fun add(data: InMemoryTransactionEventsData, event: XdAbstractEvent) {
        if (!EventProducerImpl.categorize(event)) return
        data.events += event
        if (event.getAuthor().login == XdUndefinedUser.LOGIN) onUndefinedAuthorEvent(event)
    }
}

/** The host's own handler of issues: events for the issue's changed links (mentions ...). */
class IssueChangeHandler : AbstractIssueChangeHandler<XdIssue>() {
    override fun lookUpForOriginalAuthor(target: XdIssue): XdUser = XdUndefinedUser.get()
    override fun isNew(target: XdIssue) = target.isNew
    override fun isAlive(target: XdIssue) = true
    override fun isMarkedAsDeleted(target: XdIssue) = false
    override fun getDeletedPropertyName(): String? = null
    override fun isIgnored(target: XdIssue) = target.isDraft
    override fun getIgnoredProps(): Set<String> = emptySet()
    override fun getIgnoredLinks(): Set<String> = emptySet()
    override fun setCreationTime(target: XdIssue, createdBy: XdUser, created: Long) {}
    override fun getTargetEntityType(): String = XdIssue.entityType
    override fun getEventContainer(target: XdIssue): XdEntity = target
}

/** A stored event. */
class XdAbstractEvent(
    private val activityId: String,
    private val target: Entity,
    private val container: Entity,
    private val timestamp: Long,
    private val author: XdUser,
    override val marker: Int?,
    private val memberName: String? = null,
    private val addedLinks: List<Entity> = emptyList(),
    private val removedLinks: List<Entity> = emptyList(),
    private val oldValue: Any? = null,
    private val newValue: Any? = null
) : jetbrains.youtrack.api.events.Event {
    private val id = EventProducerImpl.nextId()
    internal lateinit var category: EventCategory

    override fun getId(): Long = id
    override fun getActivityId(): String = activityId
    override fun getTarget(): Entity = target
    override fun getContainer(): Entity = container
    override fun getTimestamp(): Long = timestamp
    override fun getAuthor(): XdUser = author
    override fun getCategory(): EventCategory = category
    override fun getMemberName(): String? = memberName
    override fun getAddedLinks(): Iterable<Entity> = addedLinks
    override fun getRemovedLinks(): Iterable<Entity> = removedLinks
    override fun getOldValue(): Any? = oldValue
    override fun getNewValue(): Any? = newValue
}

/** The stored form of a removed entity's event, kept in the ring buffer of removed events. */
interface EntityRemovedDTO {
    val created: Long
    val timestamp: Long
    val entityAuthor: EntityId
    val changeAuthor: EntityId
    fun getCategory(): EventCategory
    /** Whether [user] may see the event in an issue of [project]. */
    fun isAccessible(user: XdUser, project: XdProject): Boolean
}

/** Turns the entities removed in a flush into events. */
interface EventHandler {
    fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, target: RemovedEntityData, data: InMemoryTransactionEventsData)
}

/** Both nodes, either one, or none. */
fun and(left: NodeBase?, right: NodeBase?): NodeBase? = when {
    left == null -> right
    right == null -> left
    else -> jetbrains.exodus.query.And(left, right)
}
