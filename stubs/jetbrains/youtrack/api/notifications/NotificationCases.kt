// Stand-in for the YouTrack host: notification cases, groups, headers, data properties, templates and event filters.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity

enum class NotificationComponentType(val suffix: String) { EMAIL_SUBJECT("subject"), EMAIL_BODY("email"), JABBER_BODY("jabber") }

interface NotificationHeader {
    val value: String
    val alias: String
}

/** A variable of a notification's data, by which templates read it. */
interface NotificationDataProperty<T> {
    fun getName(): String
    fun getType(): String
}

/** A data property the host itself declares. */
class HostNotificationDataProperty<T>(private val name: String, private val type: String) : NotificationDataProperty<T> {
    override fun getName() = name
    override fun getType() = type
}

/** The data of one notification: values by data property. */
class NotificationData {
    private val values = LinkedHashMap<NotificationDataProperty<*>, Any?>()

    operator fun <T> set(property: NotificationDataProperty<T>, value: T) {
        values[property] = value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(property: NotificationDataProperty<T>): T? = values[property] as T?

    val properties: Set<NotificationDataProperty<*>> get() = values.keys

    override fun toString() = values.entries.joinToString(prefix = "{", postfix = "}") { "${it.key.getName()}=${it.value}" }
}

/** A template the host holds, included by other templates. */
class NotificationTemplateDescriptor(val id: String)

interface NotificationGroup {
    val id: String
    val ordinal: Int
    fun isEnabled(project: XdProject): Boolean
}

/** A group shown in the notification settings. */
open class PublicNotificationGroup(override val id: String, private val l10nTitleId: String) : NotificationGroup {
    override val ordinal: Int get() = 0
    val title: String get() = localizer.localizedMsg(l10nTitleId)
    override fun isEnabled(project: XdProject): Boolean = true
}

interface NotificationCase {
    val name: String
    val header: NotificationHeader
    val parent: NotificationGroup?
    fun isEnabled(project: XdProject): Boolean
    fun getTemplateId(type: NotificationComponentType): String
    fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor>
    fun getAvailableVariables(): Set<NotificationDataProperty<*>>
    /** Fills [data] for a preview of the case sent to [recipient]. */
    fun extendWithTestData(data: NotificationData, recipient: XdUser)
}

/** A case; its templates are named after [filePattern] (else its name), e.g. `<pattern>_email.ftl`. */
abstract class AbstractNotificationCase(
    override val name: String,
    private val l10nTitleId: String,
    private val l10nDescriptionId: String,
    private val filePattern: String?
) : NotificationCase {
    val title: String get() = localizer.localizedMsg(l10nTitleId)
    val description: String get() = localizer.localizedMsg(l10nDescriptionId)

    override val parent: NotificationGroup? get() = null
    override fun isEnabled(project: XdProject): Boolean = true
    override fun getTemplateId(type: NotificationComponentType): String = "${filePattern ?: name}_${type.suffix}.ftl"
    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> = emptyList()
    override fun getAvailableVariables(): Set<NotificationDataProperty<*>> = setOf(issueNotificationProperty, recipientNotificationProperty)
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {}
}

/** A case about an integration: previews show the integration found. */
interface WithIntegration {
    fun findIntegration(): XdEntity?
}

enum class NotificationTrigger { SUBSCRIPTION, MENTION }

class NotificationReason(val trigger: NotificationTrigger)

/** Hides events from notifications (and from notification threads). */
interface NotificationEventFilter {
    fun rejectInNotification(reason: NotificationReason, event: Event, recipient: XdUser): Boolean
    fun rejectInThread(event: Event, recipient: XdUser, trigger: NotificationTrigger): Boolean
}
