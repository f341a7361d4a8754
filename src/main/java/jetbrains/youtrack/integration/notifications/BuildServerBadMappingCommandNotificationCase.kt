/*
 * Notification case for a build-server mapping command that could not be applied. It sits under
 * the miscellaneous group and has a lazily built header. For the template preview it fills the
 * data with the recipient, a parsed command list and a made-up mapping. Its variable set tells the
 * template which properties it may use.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

/**
 * This bean name must match the lookup in BuildServerNotificationCases, or
 * buildServerBadMappingCommand will fail to resolve.
 */
@Component("buildServerBadMappingCommand")
class BuildServerBadMappingCommandNotificationCase : AbstractBuildServerNotificationCase("build-server-bad-mapping-command", "TeamcityAdminNotificationCase.title", "TeamcityAdminNotificationCase.description",
        "teamcity_bad_command") {

    /**
     * The group is fetched from the Spring context on every read, not cached.
     */
    override val parent: NotificationGroup?
        get() = ServiceLocator.getBean("miscellaneousGroup") as NotificationGroup?
    override val header: NotificationHeader by lazy {
        // Built once by lazy, but the value getter calls the localizer on every read.
        object : NotificationHeader {
            override val value: String
                get() = localizer.localizedMsg("TeamcityAdminNotificationCase.Mapping_command")
            /**
             * This alias is the same as the one used by the issue-processing failure case.
             */
            override val alias: String
                get() = "TC_ADM"
        }
    }

    /**
     * Fills the data for previews only. The recipient goes in as its entity, and the commands and
     * mapping are built on the spot.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val issue = previewTestDataBuilder.issue
        // Parses a fixed text against the preview issue, so the template gets a real command-list
        // object to render.
        val commands = commandService.parse("test wrong command", issue)
        data[recipientNotificationProperty] = recipient.entity
        data[commandListNotificationProperty] = commands
        // The mapping's project is the preview issue's project, so it matches the issue. The other
        // fields are fixed strings returned by getters.
        data[mappingNotificationProperty] = object : BuildServerMappingDTO {
            override val serverUrl: String
                get() = "https://build.server"
            override val project: XdProject
                get() = issue.project
            override val command: String?
                get() = "fix me"
            override val integrationName: String?
                get() = "test integration"
        }
    }

    /**
     * These are the properties the template may refer to.
     */
    override fun getAvailableVariables(): Set<NotificationDataProperty<*>> = setOf(issueNotificationProperty, recipientNotificationProperty, commandListNotificationProperty, mappingNotificationProperty)
}
