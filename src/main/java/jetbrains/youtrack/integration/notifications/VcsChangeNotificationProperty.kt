/*
 * Registers, as a Spring component, a notification data property named vcsChange whose values have
 * type VcsChangeAdapter.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import org.springframework.stereotype.Component

@Component
class VcsChangeNotificationProperty : NotificationDataProperty<VcsChangeAdapter> {
    override fun getName(): String = "vcsChange"

    override fun getType(): String = "VcsChangeAdapter"
}
