// Stand-in for the YouTrack host: the event log. At each flush the handlers make events of the changes; an issue's
// activity is those events, the event sources' "added" events and the removed events, as the logged-in user sees them.
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.event.RemovedEntityData
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.event.refactoring.EventRecreationHandler
import jetbrains.youtrack.event.source.AddEventSource
import jetbrains.youtrack.persistent.XdUndefinedUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdFlush
import kotlinx.dnq.XdModel
import org.springframework.context.ApplicationContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object EventProducerImpl {
    private val ids = AtomicLong()
    private var categories: List<EventCategory> = emptyList()
    private var handlers: List<AbstractIssueChangeHandler<*>> = emptyList()
    private var eventHandlers: List<EventHandler> = emptyList()
    private var sources: List<AddEventSource<*, *>> = emptyList()
    private var recreationHandlers: List<EventRecreationHandler> = emptyList()

    /** The stored events and the ring buffer of removed ones. */
    val events = CopyOnWriteArrayList<Event>()
    val removedEvents = CopyOnWriteArrayList<RemovedEvent>()

    internal fun nextId() = ids.incrementAndGet()

    /** Collects the plugin's categories, handlers and sources and makes events at each flush. */
    fun start(context: ApplicationContext) {
        categories = context.getBeansOfType(EventCategory::class.java).values.toList()
        handlers = context.getBeansOfType(AbstractIssueChangeHandler::class.java).values.toList() + IssueChangeHandler()
        eventHandlers = context.getBeansOfType(EventHandler::class.java).values.toList()
        sources = context.getBeansOfType(AddEventSource::class.java).values.sortedBy { it.ordinal }
        recreationHandlers = context.getBeansOfType(EventRecreationHandler::class.java).values.toList()
        XdFlush.afterListeners += ::onFlush
    }

    /** Gives the event the first category that accepts it; false if none does. */
    internal fun categorize(event: XdAbstractEvent): Boolean {
        event.category = categories.firstOrNull { it.accepts(event) } ?: return false
        return true
    }

    private fun onFlush(session: TransientStoreSession) {
        val data = InMemoryTransactionEventsData(principalManager.currentUser?.entity, systemTimeService.now)
        val marker = EventMarker.currentMarker
        for (change in session.getTransientChanges()) {
            handlers.filter { it.getTargetEntityType() == change.transientEntity.type }.forEach { it.handle(change, data, marker, null) }
        }
        for (removed in data.removed) eventHandlers.forEach { it.handleRemovedEvent(RingBufferTxn(removed), removed, data) }
        events += data.events
    }

    /** Where an [EventHandler] writes the event of one removed entity. */
    class RingBufferTxn(private val target: RemovedEntityData) {
        val next: Slot get() = Slot()

        inner class Slot {
            fun set(dto: EntityRemovedDTO) {
                removedEvents += RemovedEvent(dto, target)
            }
        }
    }

    /** A removed entity's event: shown to the users [EntityRemovedDTO.isAccessible] allows. */
    class RemovedEvent(val dto: EntityRemovedDTO, private val data: RemovedEntityData) : Event {
        override val marker: Int? = EventMarker.current
        private val session get() = TransientStoreSession.current

        override fun getId(): Long = data.entityId.localId
        override fun getActivityId(): String = "${data.entityId}.removed"
        /** The removed entity, no longer stored: only its type and id are known. */
        override fun getTarget(): Entity = TransientEntity(data.entityType.entityType, data.entityId, true)
        override fun getContainer(): Entity = session.byId(data.containerId) ?: throw IllegalStateException("No container ${data.containerId}")
        override fun getTimestamp(): Long = dto.timestamp
        override fun getAuthor(): XdUser = session.byId(dto.changeAuthor)?.let { XdModel.toXd(it) as XdUser } ?: XdUndefinedUser.get()
        override fun getCategory(): EventCategory = dto.getCategory()
        override fun getRemovedLinks(): Iterable<Entity> = listOf(getTarget())
    }

    /** The activity of [issue] as the logged-in user sees it, oldest first (nothing if the user cannot read the issue). */
    @Suppress("UNCHECKED_CAST")
    fun activity(issue: XdIssue): List<Event> {
        if (!security.isAccessible(issue)) return emptyList()
        val added = sources.filter { it.containerType == XdIssue }.map { it as AddEventSource<XdIssue, XdEntity> }.flatMap { source ->
            source.queryTargets(issue, null, EventSelector(), false).map { source.toAddEvent(issue, it, null) }.toList()
        }
        // a removed entity's events give way to its removed event
        val stored = events.filter { it.getContainer().id == issue.entityId && !TransientStoreSession.current.isRemoved(it.getTarget()) }
        val visible = (added + stored).distinctBy { it.getActivityId() }.map { it.getCategory().createProxyEvent(it) }.filter { it.isVisible() }
        val removed = removedEvents.filter { it.getContainer().id == issue.entityId && it.dto.isAccessible(loggedInUser, issue.project) }
        return (visible + removed).sortedBy { it.getTimestamp() }
    }

    /** Rebuilds the stored "added" events of the handlers' entity types from their entities. */
    fun recreateEvents() {
        for (handler in recreationHandlers) {
            events.removeIf { it.getTarget().type == handler.getEntityType() && it.getMemberName() == null }
            for (stub in handler.getStubs()) {
                val event = XdAbstractEvent("${stub.entity.toIdString()}.0-0", stub.entity, stub.issue.entity, stub.time,
                    stub.user ?: XdUndefinedUser.get(), null, stub.memberName, addedLinks = listOf(stub.entity))
                if (categorize(event)) events += event
            }
        }
    }
}

/** Starts the host's event log and rule engine over the plugin's beans. */
fun startEventsAndWorkflows(context: ApplicationContext) {
    EventProducerImpl.start(context)
    jetbrains.youtrack.api.workflow.Workflows.start(context)
}
