/*
 * Supplies VCS change events for issues. queryTargets builds a filtered, date-sorted query over
 * VCS changes, and toAddEvent turns each change it returns into an add event tied to an issue. The
 * companion constants give the event type and source id, and the event category is injected by
 * qualifier.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.and
import jetbrains.youtrack.event.source.AddEventSource
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class VcsChangeEventSource : AddEventSource<XdIssue, XdVcsChange>() {
    /**
     * Spring injects this after construction, so it must not be read before the bean is wired.
     */
    @Autowired
    @Qualifier("vcsChangeCategory")
    lateinit var sourceCategory: EventCategory

    override val ordinal: Int = 400
    override val type: String = TYPE
    override val sourceId = ID

    override val containerType: XdEntityType<XdIssue> = XdIssue
    override val targetType: XdEntityType<XdVcsChange> = XdVcsChange

    /**
     * When no container issue is given, the event is tied to the issue the change itself belongs
     * to.
     */
    override fun toAddEvent(container: XdIssue?, target: XdVcsChange, timestamp: Long?): Event {
        return VcsChangeAddEvent(target, container ?: target.issue)
    }

    /**
     * Combines up to three optional filters: the container issue, the selector's author matched
     * against the change's user, and a time interval on the date property.
     */
    override fun queryTargets(container: XdIssue?, target: XdVcsChange?, selector: EventSelector, reverse: Boolean): Sequence<XdVcsChange> {
        val timeIntervalSelector = selector.createTimeIntervalNode("date")
        val authorSelector = selector.author?.let { XdVcsChange::user eq it.toXd() }
        val issueSelector = container?.let { XdVcsChange::issue eq it }
        // The and helper takes nullable parts; if the combined node is null, every VCS change is
        // queried instead.
        val selectorNode = and(issueSelector, and(authorSelector, timeIntervalSelector))
        val selected = selectorNode?.let { query(XdVcsChange, it)  } ?: XdVcsChange.all()
        return sort(selected, container, reverse).asSequence()
    }


    /**
     * Always sorts by date: ascending when reverse is false, descending when it is true.
     */
    private fun sort(query: XdQuery<XdVcsChange>, container: XdIssue?, reverse: Boolean): XdQuery<XdVcsChange> {
        return query.sortedBy(XdVcsChange::date, !reverse)
    }


    companion object {
        const val TYPE = "VcsChange"
        private const val ID = "VC"
    }
}
