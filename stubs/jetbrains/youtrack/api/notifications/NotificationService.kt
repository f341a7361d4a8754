// Stand-in for the YouTrack host: the notification service (an outbox of the notifications sent), its beans and previews.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.util.concurrent.CopyOnWriteArrayList

/** One notification sent: the case, to whom, about which issue, with which data. */
class SentNotification(val case: NotificationCase, val recipient: XdUser, val issue: XdIssue?, val data: NotificationData)

class NotificationService {
    companion object : KLogging()

    val outbox = CopyOnWriteArrayList<SentNotification>()
    var cases: List<NotificationCase> = emptyList(); private set
    var groups: List<NotificationGroup> = emptyList(); private set
    var dataProperties: List<NotificationDataProperty<*>> = emptyList(); private set
    var eventFilters: List<NotificationEventFilter> = emptyList(); private set

    /** Collects the cases, groups, data properties and event filters among the beans, as the host does at start. */
    fun collect(context: ApplicationContext) {
        cases = context.getBeansOfType(NotificationCase::class.java).values.toList()
        groups = context.getBeansOfType(NotificationGroup::class.java).values.sortedBy { it.ordinal }
        dataProperties = context.getBeansOfType(NotificationDataProperty::class.java).values.toList()
        eventFilters = context.getBeansOfType(NotificationEventFilter::class.java).values.toList()
    }

    /** A case is sent for a project where it and its group are enabled. */
    fun isEnabled(case: NotificationCase, project: XdProject): Boolean =
        case.isEnabled(project) && case.parent?.isEnabled(project) != false

    fun enabledCases(project: XdProject): List<NotificationCase> = cases.filter { isEnabled(it, project) }

    /** Sends [case] to [recipient]: the data holds the issue and what [updateData] sets, each a known data property. */
    fun notifyCase(case: NotificationCase, recipient: XdUser, issue: XdIssue?, updateData: ((NotificationData) -> Unit)?) {
        if (issue != null && !isEnabled(case, issue.project)) {
            logger.info { "Notification '${case.name}' is not enabled in project ${issue.project.shortName}" }
            return
        }
        val data = NotificationData()
        if (issue != null) data[issueNotificationProperty] = issue.entity
        updateData?.invoke(data)
        data.properties.firstOrNull { it !in dataProperties }?.let { throw IllegalArgumentException("Unknown notification data property ${it.getName()}") }
        outbox.add(SentNotification(case, recipient, issue, data))
        logger.info { "Notification '${case.name}' to ${recipient.login}${issue?.let { " about ${it.idReadable}" } ?: ""}: $data" }
    }

    /** The data a preview of [case] shows [recipient] (who asks for it) for [issue]: the issue, the case's test data and its integration. */
    fun preview(case: NotificationCase, recipient: XdUser, issue: XdIssue): NotificationData {
        val data = NotificationData()
        data[issueNotificationProperty] = issue.entity
        PreviewTestDataBuilder.current.set(issue)
        principalManager.setTemporaryServerPrincipal(recipient)
        try {
            case.extendWithTestData(data, recipient)
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
            PreviewTestDataBuilder.current.remove()
        }
        (case as? WithIntegration)?.findIntegration()?.let { data[integrationConfigurationNotificationProperty] = it.entity }
        return data
    }

    /** Whether an event goes into a notification to [recipient]: no event filter rejects it. */
    fun accepts(event: Event, recipient: XdUser, reason: NotificationReason): Boolean =
        eventFilters.none { it.rejectInNotification(reason, event, recipient) }

    fun acceptsInThread(event: Event, recipient: XdUser, trigger: NotificationTrigger): Boolean =
        eventFilters.none { it.rejectInThread(event, recipient, trigger) }
}

/** The issue a preview is made for. */
object PreviewTestDataBuilder {
    internal val current = ThreadLocal<XdIssue?>()
    val issue: XdIssue get() = current.get() ?: throw IllegalStateException("No preview is being made")
}

/** The host's notification beans: the service, its own data properties, the miscellaneous group and shared templates. */
@Configuration
open class NotificationHostBeans {
    @Bean open fun notificationService() = NotificationService()
    @Bean open fun recipientNotificationProperty() = HostNotificationDataProperty<Entity>("recipient", "User")
    @Bean open fun issueNotificationProperty() = HostNotificationDataProperty<Entity>("issue", "Issue")
    @Bean open fun commandListNotificationProperty() = HostNotificationDataProperty<ICommandList>("commandList", "CommandList")
    @Bean open fun exceptionNotificationProperty() = HostNotificationDataProperty<Throwable>("exception", "Exception")
    /** The integration a notification is about (WithIntegration cases). */
    @Bean open fun integrationConfigurationNotificationProperty() = HostNotificationDataProperty<Entity>("integrationConfiguration", "Entity")
    @Bean open fun miscellaneousGroup() = PublicNotificationGroup("misc", "NotificationGroup.Miscellaneous")
    /** The footer of the e-mails about failed VCS commands. */
    @Bean open fun vcsFailureFooterTemplate() = NotificationTemplateDescriptor("vcs_failure_footer")
}

val notificationService: NotificationService get() = ServiceLocator.getBean("notificationService") as NotificationService
val previewTestDataBuilder: PreviewTestDataBuilder get() = PreviewTestDataBuilder

@Suppress("UNCHECKED_CAST")
val recipientNotificationProperty get() = ServiceLocator.getBean("recipientNotificationProperty") as NotificationDataProperty<Entity>
@Suppress("UNCHECKED_CAST")
val issueNotificationProperty get() = ServiceLocator.getBean("issueNotificationProperty") as NotificationDataProperty<Entity>
@Suppress("UNCHECKED_CAST")
val commandListNotificationProperty get() = ServiceLocator.getBean("commandListNotificationProperty") as NotificationDataProperty<ICommandList>
@Suppress("UNCHECKED_CAST")
val exceptionNotificationProperty get() = ServiceLocator.getBean("exceptionNotificationProperty") as NotificationDataProperty<Throwable>
@Suppress("UNCHECKED_CAST")
private val integrationConfigurationNotificationProperty get() = ServiceLocator.getBean("integrationConfigurationNotificationProperty") as NotificationDataProperty<Entity>
