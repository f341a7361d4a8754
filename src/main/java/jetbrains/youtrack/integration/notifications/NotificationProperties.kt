/*
 * Exposes three notification data properties as top-level getters that fetch a Spring bean by name
 * through ServiceLocator on every read, so callers never keep their own reference and need a
 * running container.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * The generic type argument cannot be checked at runtime, so the cast only checks the raw type and
 * the warning is suppressed.
 */
@Suppress("UNCHECKED_CAST")
val integrationConfigurationNotificationProperty: NotificationDataProperty<Entity>
    get() = ServiceLocator.getBean("integrationConfigurationNotificationProperty") as NotificationDataProperty<Entity>

val vcsChangeNotificationProperty: VcsChangeNotificationProperty
    get() = ServiceLocator.getBean("vcsChangeNotificationProperty") as VcsChangeNotificationProperty

val mappingNotificationProperty: MappingNotificationProperty
    get() = ServiceLocator.getBean("mappingNotificationProperty") as MappingNotificationProperty
