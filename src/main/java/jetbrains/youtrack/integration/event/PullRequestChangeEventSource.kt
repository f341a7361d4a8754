/*
 * Produces add events for pull request changes, either for one issue or across all issues.
 * queryTargets builds an optional filter from the selector's time interval, the selector's author
 * and the given issue, then returns matching changes ordered by date. toAddEvent wraps each change
 * in a PullRequestAddEvent.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.and
import jetbrains.youtrack.event.source.AddEventSource
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class PullRequestChangeEventSource : AddEventSource<XdIssue, XdPullRequestChange>() {
    companion object {
        const val TYPE = "PullRequestChange"
        private const val ID = "PRC"
    }

    @Autowired
    @Qualifier("pullRequestChangeCategory")
    lateinit var sourceCategory: EventCategory

    override val ordinal: Int = 500
    override val type: String = TYPE
    override val sourceId: String = ID
    override val containerType = XdIssue.Companion
    override val targetType = XdPullRequestChange.Companion

    override fun queryTargets(container: XdIssue?,
                              target: XdPullRequestChange?,
                              selector: EventSelector,
                              reverse: Boolean): Sequence<XdPullRequestChange> {

        val intervalNode = selector.createTimeIntervalNode(XdPullRequestChange::date.name)
        val authorNode = selector.author?.let { XdPullRequestChange::author eq it.toXd() }
        // A change belongs to the issue when its parent pull request's issue equals the container.
        val issueNode = container?.let { XdPullRequestChange::parent matches (XdPullRequest::issue eq it) }
        // Null nodes are passed into and, and a null overall result sends the query down the
        // unfiltered branch below.
        val selectorNode = and(issueNode, and(authorNode, intervalNode))

        return if (selectorNode != null) {
            // If query gives null for the node, this falls back to all changes rather than none.
            XdPullRequestChange.query(selectorNode) ?: XdPullRequestChange.all()
        } else {
            XdPullRequestChange.all()
        }.sort(container, reverse).asSequence()
    }

    override fun toAddEvent(container: XdIssue?, target: XdPullRequestChange, timestamp: Long?): Event {
        // Without a container, the issue is taken from the change's parent pull request.
        return PullRequestAddEvent(target, container ?: target.parent.issue)
    }

    /**
     * Sorts by date ascending by default, and descending when reverse is true. Both branches of
     * queryTargets pass through this sort.
     */
    private fun XdQuery<XdPullRequestChange>.sort(container: XdIssue?, reverse: Boolean): XdQuery<XdPullRequestChange> {
        return sortedBy(XdPullRequestChange::date, !reverse)
    }
}
