/*
 * Fills a notification with the details of a failed builds integration run: the receiving user,
 * the thrown exception, a DTO of the processing adapter and the change-processor entity.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.exceptionNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.notifications.integrationConfigurationNotificationProperty
import jetbrains.youtrack.integration.notifications.mappingNotificationProperty
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

internal class BuildsIntegrationServiceFailureNotificationData(val recipient: XdUser, val e: Exception, val adapter: BuildProcessingAdapter,
                                                              val buildProcessor: XdVcsChangeProcessor) : (NotificationData) -> Unit {
    /**
     * Sets four properties on the given notification. The recipient and the processor are stored
     * as raw entities and not as their Xd wrappers, so this object can be passed wherever a
     * (NotificationData) -> Unit callback is accepted.
     */
    override fun invoke(notification: NotificationData) {
        notification[recipientNotificationProperty] = recipient.entity
        notification[exceptionNotificationProperty] = e
        notification[mappingNotificationProperty] = adapter.toNotificationDTO()
        notification[integrationConfigurationNotificationProperty] = buildProcessor.entity
    }
}
