/*
 * Registers a VCS command-failure notification case as the Spring component "vcsBadCommand" and
 * passes its case name and localization keys to the shared base class. Spring injects the common
 * failure footer, and the email subject uses a shared failure template.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("vcsBadCommand")
class VcsBadCommandNotificationCase :
    VcsCommandFailureNotificationCase(
            "vcs_bad_command",
            "VcsBadCommandNotificationCase.title",
            "VcsBadCommandNotificationCase.description") {

    /**
     * Set by Spring after construction; the base class adds it to the templates an email body
     * needs, and reading it before injection throws UninitializedPropertyAccessException.
     */
    @Qualifier("vcsFailureFooterTemplate")
    @Autowired
    protected lateinit override var footerTemplate: NotificationTemplateDescriptor

    /**
     * Only the email subject is overridden; every other component type keeps the base class's
     * template id.
     */
    override fun getTemplateId(type: NotificationComponentType): String {
        return when (type) {
            NotificationComponentType.EMAIL_SUBJECT -> "vcs_failure_subject.ftl"
            else -> super.getTemplateId(type)
        }
    }
}
