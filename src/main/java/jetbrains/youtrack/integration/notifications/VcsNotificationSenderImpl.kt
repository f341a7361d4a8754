/*
 * Gates VCS command notifications on the recipient's profile setting and hands delivery to the
 * notificationProvider bean. The Entity overload wraps both entities as typed objects and
 * forwards; the typed overload checks the flag, logs either way, and passes the raw entities to
 * the provider, with a null issue staying null.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.integration.vcs.VcsNotificationSender
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Service

@Service("vcsNotificationSenderImpl")
class VcsNotificationSenderImpl : VcsNotificationSender {

    companion object : KLogging()

    override fun notify(caseId: String, recipient: Entity, issue: Entity, data: Map<String, Any>) {
        notify(caseId, recipient.toXd<XdUser>(), issue.toXd<XdIssue>(), data)
    }

    fun notify(caseId: String, recipient: XdUser, issue: XdIssue?, data: Map<String, Any>?) {
        if (recipient.profile.isCCCNotificationsEnabled()) {
            logger.info { "Sending VCS command notification to user '${recipient.fullName}'" }
            // Resolved from the service locator on each call; a bean of another type fails the
            // cast with ClassCastException.
            val notificationProvider = ServiceLocator.getBean("notificationProvider") as NotificationProvider
            notificationProvider.notify(caseId, recipient.entity, issue?.entity, data)
        } else {
            logger.info { "Will not send a VCS command notification to user '${recipient.fullName}'" }
        }
    }
}
