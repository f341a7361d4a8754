/*
 * Defines the notification case keyed by BUILD_SERVER_PROCESS_ISSUES, which is also its Spring
 * bean name. It maps each component type to an email subject, email body or Jabber template for
 * failed issue processing, and sits under the miscellaneous group. For previews it builds data
 * with a recipient, a sample exception and a fake mapping. Templates may read the issue,
 * recipient, exception and mapping properties.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.exceptionNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO
import org.springframework.stereotype.Component

const val BUILD_SERVER_PROCESS_ISSUES = "buildServerProcessIssues"

@Component(BUILD_SERVER_PROCESS_ISSUES)
class BuildServerProcessIssuesNotificationCase
  : AbstractNotificationCase(BUILD_SERVER_PROCESS_ISSUES, "BuildServerProcessIssuesNotificationCase.title", "BuildServerProcessIssuesNotificationCase.description") {

  override val header: NotificationHeader by lazy { createBuildServerProcessIssuesHeader() }

  override fun getParent() = 
    ServiceLocator.getBean("miscellaneousGroup") as NotificationGroup?

  override fun getTemplateId(type: NotificationComponentType) =
    when (type) {
      NotificationComponentType.EMAIL_SUBJECT -> "build_server_issue_processing_fail_subject.ftl"
      NotificationComponentType.EMAIL_BODY -> "build_server_issue_processing_fail_email.ftl"
      NotificationComponentType.JABBER_BODY -> "build_server_issue_processing_fail_jabber.ftl"
    }

  // Unlike the admin case, this mapping stores its values in fields set at creation, so the sample
  // issue's project is read once, when the object is built.
  override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
    val issue: XdIssue = previewTestDataBuilder.issue
    val exception = RuntimeException("workflow prevent update ")
    data.set(recipientNotificationProperty, recipient.entity)
    data.set(exceptionNotificationProperty, exception)
    data.set(mappingNotificationProperty, object : BuildServerMappingDTO {
      override val serverUrl: String = "https://builserver.com"
      override val project: XdProject = issue.project
      // Declared as a var holding null, so preview templates see a mapping with no command.
      override var command: String? = null
      override val integrationName: String? = "Build server project"
    })
  }

  override fun getAvailableVariables(): Set<NotificationDataProperty<*>> {
    return setOf(issueNotificationProperty, recipientNotificationProperty, exceptionNotificationProperty,  mappingNotificationProperty)
  }
}
