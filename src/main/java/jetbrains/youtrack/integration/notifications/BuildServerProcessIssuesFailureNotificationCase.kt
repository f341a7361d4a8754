/*
 * Notification case for a failure while a build server processes issues. Like the bad-mapping
 * case, it sits under the miscellaneous group and has a lazily built header with the same alias.
 * Its preview data holds the recipient, a sample exception and a made-up mapping with no command.
 * Its variable set lists these together with the issue property.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.exceptionNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

/**
 * The bean name is what buildServerProcessIssuesFailure looks up in BuildServerNotificationCases.
 */
@Component("buildServerProcessIssuesFailure")
class BuildServerProcessIssuesFailureNotificationCase : AbstractBuildServerNotificationCase("build-server-process-issues-failure", "BuildServerProcessIssuesNotificationCase.title", "BuildServerProcessIssuesNotificationCase.description", "build_server_issue_processing_fail") {
    override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("miscellaneousGroup") as NotificationGroup?
    override val header: NotificationHeader by lazy {
        object : NotificationHeader {
            /**
             * Reuses the title key as the header text, read through the localizer on each access.
             */
            override val value: String
                get() = localizer.localizedMsg("BuildServerProcessIssuesNotificationCase.title")
            override val alias: String
                get() = "TC_ADM"
        }
    }

    /**
     * Preview-only data. The exception is created but never thrown; it only gives the template a
     * message to show.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val issue = previewTestDataBuilder.issue
        val exception = RuntimeException("workflow prevent update ")
        data[recipientNotificationProperty] = recipient.entity
        data[exceptionNotificationProperty] = exception
        // Unlike the bad-mapping preview, these fields are set once when the object is made, and
        // command is null, so the template has to handle a missing command.
        data[mappingNotificationProperty] = object : BuildServerMappingDTO {
            override val serverUrl: String = "https://builserver.com"
            // Taken from the preview issue so that the mapping and the issue share one project.
            override val project: XdProject = issue.project
            override val command: String? = null
            override val integrationName: String = "Build server project"
        }
    }

    /**
     * The exception property takes the place of the command list that the bad-mapping case offers.
     */
    override fun getAvailableVariables(): Set<NotificationDataProperty<*>> = setOf(issueNotificationProperty, recipientNotificationProperty, exceptionNotificationProperty, mappingNotificationProperty)
}
