// Stand-in for the YouTrack host: an event as the logged-in user sees it; by default visible if its issue is readable.
package jetbrains.youtrack.event.security

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdModel

open class DefaultProxyEvent(val event: Event, private val category: EventCategory) : Event by event {
    override fun getCategory(): EventCategory = category

    override fun isVisible(): Boolean = security.isAccessible(XdModel.toXd(event.getContainer()))
}
