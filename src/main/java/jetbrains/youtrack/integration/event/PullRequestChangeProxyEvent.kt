/*
 * Wraps an event about a pull request change so that it is visible only to a logged-in user who
 * can access the change's parent.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.event.security.DefaultProxyEvent
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange

import kotlinx.dnq.toXd

class PullRequestChangeProxyEvent(event: Event, category: EventCategory) : DefaultProxyEvent(event, category) {
    override fun isVisible(): Boolean {
        // The event target is turned back into the pull request change entity to reach its parent.
        return (event.getTarget().toXd<XdPullRequestChange>()).parent.canAccess(loggedInUser)
    }
}
