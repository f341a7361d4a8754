/*
 * Sends VCS command notifications through the shared notification service, gated by a per-user
 * profile setting, and exposes the sender as a bean that is looked up by name.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.stereotype.Service

@Service("vcsNotificationSender")
class VcsNotificationSender {

    companion object : KLogging()

    /**
     * issue may be null; updateData, when given, fills in extra notification properties, as the
     * listener does, and is passed through unchanged.
     */
    fun notify(case: NotificationCase, recipient: XdUser, issue: XdIssue?, updateData: ((NotificationData) -> Unit)? = null) {
        /**
         * Users who have turned this profile setting off get only a log line, not a notification.
         */
        if (recipient.profile.isCCCNotificationsEnabled) {
            logger.info { "Sending VCS command notification to user '${recipient.fullName}'" }
            notificationService.notifyCase(case, recipient, issue, updateData)
        } else {
            logger.info { "Will not send a VCS command notification to user '${recipient.fullName}'" }
        }
    }
}

val vcsNotificationSender: VcsNotificationSender
    get() = ServiceLocator.getBean("vcsNotificationSender") as VcsNotificationSender
