/*
 * Spring component that declares a notification data property named "mapping" holding a
 * BuildServerMappingDTO. Its name and type are returned as constant strings.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO
import org.springframework.stereotype.Component

@Component
class MappingNotificationProperty : NotificationDataProperty<BuildServerMappingDTO> {
    override fun getName(): String = "mapping"

    override fun getType(): String = "BuildServerMappingDTO"
}
