/*
 * Gives top-level access to the VCS notification cases and group by looking up Spring beans by
 * name.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Each read performs a fresh lookup and cast, so a bean must exist under that name and must be a
 * NotificationCase.
 */
val vcsBadCommand: NotificationCase
    get() = ServiceLocator.getBean("vcsBadCommand") as NotificationCase

val vcsBadUser: NotificationCase
    get() = ServiceLocator.getBean("vcsBadUser") as NotificationCase

val vcsIntegrationGroup: NotificationGroup
    get() = ServiceLocator.getBean("vcsIntegrationGroup") as NotificationGroup
