/*
 * Watches newly added VCS change entities and sends a notification when commands attached to a
 * change failed. Once Spring has injected both fields, afterPropertiesSet subscribes this listener
 * to XdVcsChange events. addedSync then keeps only the change's failed command executions, picks a
 * recipient and passes the case, recipient, issue and notification data to VcsNotificationSender.
 * The bad-user case is chosen when a no-user reason is recorded; otherwise the bad-command case
 * goes to the change's user.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.service.userFields
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener

import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class VcsLifecycleListener : XdEntityListener<XdVcsChange>, InitializingBean {

    @Autowired lateinit var transientChangesMultiplexer: TransientChangesMultiplexer
    @Autowired lateinit var vcsNotificationSender: VcsNotificationSender

    /**
     * Notifications go out only while the application is RUNNING, so changes added in any other
     * state are ignored.
     */
    private val isCorrectStage: Boolean
        get() = applicationStateHolder.get() == ApplicationState.RUNNING

    override fun afterPropertiesSet() {
        // Registration needs the injected multiplexer, which is why it runs here rather than in
        // the constructor.
        transientChangesMultiplexer.addListener(XdVcsChange, this)
    }

    override fun addedSync(added: XdVcsChange) {
        if (isCorrectStage && !isReadonly) {
            // Changes whose commands all succeeded, or that have no commands, produce no
            // notification.
            added.getCommandExecutionInfos().filter { it.isError }.let {
                if (it.isNotEmpty()) {
                    val issue: XdIssue = added.issue
                    // without a known committer, the first assignee or the project leader is notified
                    val noUserReason = added.noUserReason ?: added.noHubUserReason
                    // noHubUserReason is consulted only when noUserReason is null.
                    if (noUserReason != null) {
                        val user = userFields.getIssueAssignees(issue).firstOrNull() ?: issue.project.leader
                        vcsNotificationSender.notify(vcsBadUser, user, issue) {
                            it.set(recipientNotificationProperty, user.entity)
                            it.set(vcsChangeNotificationProperty, VcsChangeAdapter(added))
                            it.set(integrationConfigurationNotificationProperty, added.processor.entity)
                        }
                    } else {
                        // Reaching this branch with no user set counts as an inconsistent entity
                        // and throws from inside the listener callback.
                        val user = added.user ?: throw IllegalStateException("Neither noUserReason nor user fields set")
                        vcsNotificationSender.notify(vcsBadCommand, user, issue) {
                            it.set(recipientNotificationProperty, user.entity)
                            it.set(vcsChangeNotificationProperty, VcsChangeAdapter(added))
                            it.set(integrationConfigurationNotificationProperty, added.processor.entity)
                        }
                    }
                }
            }

        }
    }
}
