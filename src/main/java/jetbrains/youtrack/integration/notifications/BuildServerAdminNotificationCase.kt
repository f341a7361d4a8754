/*
 * Defines the notification case keyed by BUILD_SERVER_BAD_COMMAND. It picks an email subject,
 * email body or Jabber template for each component type and sits under the miscellaneous group
 * fetched from the service locator. For previews it fills notification data with a recipient, a
 * parsed command list and a fake build server mapping. Templates may read the issue, recipient,
 * command list and mapping properties.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO
import org.springframework.stereotype.Component

const val BUILD_SERVER_BAD_COMMAND = "buildServerBadMappingCommand"

@Component("buildServerAdmin")
class BuildServerAdminNotificationCase : AbstractNotificationCase(BUILD_SERVER_BAD_COMMAND, "TeamcityAdminNotificationCase.title", "TeamcityAdminNotificationCase.description") {

    /**
     * Built on first access rather than at construction, so each instance creates its header once.
     */
    override val header: NotificationHeader by lazy { createBuildServerAdminHeader() }

    /**
     * Looked up on every call, not cached; the nullable cast lets a null bean come back as null.
     */
    override fun getParent() = ServiceLocator.getBean("miscellaneousGroup") as NotificationGroup?

    override fun getTemplateId(type: NotificationComponentType) = when (type) {
        // The when has no else branch and is used as an expression, so adding a value to
        // NotificationComponentType stops this file from compiling until a template is given.
        NotificationComponentType.EMAIL_SUBJECT -> "teamcity_bad_command_subject.ftl"
        NotificationComponentType.EMAIL_BODY -> "teamcity_bad_command_email.ftl"
        NotificationComponentType.JABBER_BODY -> "teamcity_bad_command_jabber.ftl"
    }

    /**
     * Test data only: the command list comes from parsing a fixed string against the sample issue.
     * The mapping is an anonymous object whose getters return constants, plus the sample issue's
     * project.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val issue = previewTestDataBuilder.issue
        val commandList = commandService.parse("test wrong command", issue)
        data.set(recipientNotificationProperty, recipient.entity)
        data.set(commandListNotificationProperty, commandList)
        data.set(mappingNotificationProperty, object: BuildServerMappingDTO {
            override val serverUrl: String get() = "https://build.server"
            override val project: XdProject get() = issue.project
            override val command: String? get() = "fix me"
            override val integrationName: String? get() = "test integration"
        })
    }

    override fun getAvailableVariables() = setOf(issueNotificationProperty, recipientNotificationProperty, commandListNotificationProperty, mappingNotificationProperty)

}
