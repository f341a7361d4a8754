/*
 * Wraps an event under a given category and makes it visible only when security reports the
 * event's target, converted to its typed entity, as accessible.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.event.security.DefaultProxyEvent
import kotlinx.dnq.toXd

class VcsChangeProxyEvent(
        event: Event,
        category: EventCategory
) : DefaultProxyEvent(event, category) {

    override fun isVisible(): Boolean {
        return security.isAccessible(event.getTarget().toXd())
    }

}
