/*
 * Serves as the base for notification cases about failed VCS commands, giving every subclass the
 * same header, group, template variables, preview data and footer handling. Subclasses pass the
 * case name and localization keys to the constructor and inject the footer template, which is
 * required only for email bodies. Preview data comes from the first VCS change of the sample
 * issue. The related integration is found by filtering change processors on their class names.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.WithIntegration
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.Localization
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull

abstract class VcsCommandFailureNotificationCase(
        name: String,
        l10nTitleId: String,
        l10nDescriptionId: String
) : AbstractNotificationCase(name, l10nTitleId, l10nDescriptionId, null), WithIntegration {
    /**
     * Created once, on first use; the header text is localized again on each read, while the alias
     * stays fixed.
     */
    override val header by lazy {
        object : NotificationHeader {
            override val value: String
                get() = localizer.localizedMsg("NotificationsMisc.VCS_Command")
            override val alias: String
                get() = "VCS_IS"
        }
    }

    override val parent: NotificationGroup
        get() = vcsIntegrationGroup

    /**
     * Throws IllegalArgumentException with a localized message naming the sample issue when it has
     * no VCS changes, so previews need an issue with at least one change. Only the recipient and
     * the change are set here.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val issue = previewTestDataBuilder.issue
        val testVcsChange = issue.vcsChanges.firstOrNull()
                ?: throw IllegalArgumentException(Localization.issueHasNoChanges(issue.idReadable))

        data[recipientNotificationProperty] = recipient.entity
        data[vcsChangeNotificationProperty] = VcsChangeAdapter(testVcsChange)
    }

    /**
     * These three properties are the variables a template for this case may refer to.
     */
    override fun getAvailableVariables(): Set<NotificationDataProperty<*>> =
            setOf(issueNotificationProperty,
                        recipientNotificationProperty,
                        vcsChangeNotificationProperty)

    protected abstract var footerTemplate: NotificationTemplateDescriptor

    /**
     * Only the email body pulls in the footer; every other component type needs no extra template.
     */
    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> {
        return when (type) {
            NotificationComponentType.EMAIL_BODY -> listOf(footerTemplate)
            else -> emptyList()
        }
    }

    /**
     * Scans processors in query order and returns null when there are none or every one is
     * excluded.
     */
    override fun findIntegration(): XdEntity? =
            // first change processor that is neither a TeamCity nor a Jenkins one
            XdVcsChangeProcessor.all().asSequence().firstOrNull {
                // The match is case-sensitive against the runtime simple class name, so "Teamcity"
                // must appear with exactly this casing to exclude a processor.
                !it.javaClass.simpleName.contains("Teamcity") && !it.javaClass.simpleName.contains("Jenkins")
            }
}
