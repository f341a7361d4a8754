/*
 * Filter that hides build-server events from users whose profile has fix-in-build notifications
 * turned off. An event counts when its marker equals the id of one of two markers. Each marker is
 * looked up from the Spring context every time it is used.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.notifications.NotificationEventFilter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.NotificationTrigger
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class BuildServerNotificationsFilter : NotificationEventFilter {
    private val buildServerChangeEventMarker: EventMarker get() = ServiceLocator.getBean("buildServerChangeEventMarker") as EventMarker
    private val buildServerTaxidermyEventMarker: EventMarker get() = ServiceLocator.getBean("buildServerTaxidermyEventMarker") as EventMarker

    /**
     * Rejects only when the flag is off and the marker matches. With the flag on, nothing is
     * rejected, whatever the marker.
     */
    override fun rejectInNotification(reason: NotificationReason, event: Event, recipient: XdUser): Boolean = !recipient.profile.fixInBuildNotificationsEnabled && (event.marker == buildServerChangeEventMarker.id || event.marker == buildServerTaxidermyEventMarker.id)

    /**
     * Adds a third condition: the trigger must be SUBSCRIPTION. Threads started by any other
     * trigger are kept even when the flag is off and the marker matches.
     */
    override fun rejectInThread(event: Event, recipient: XdUser, trigger: NotificationTrigger): Boolean = trigger == NotificationTrigger.SUBSCRIPTION && !recipient.profile.fixInBuildNotificationsEnabled && (event.marker == buildServerChangeEventMarker.id || event.marker == buildServerTaxidermyEventMarker.id)
}
