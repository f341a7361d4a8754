/*
 * Top-level accessors that fetch the two build-server notification cases from the Spring context
 * by bean name on each read. The names must match the @Component names of the case classes.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.spring.runtime.ServiceLocator

val buildServerBadMappingCommand: NotificationCase get() = ServiceLocator.getBean("buildServerBadMappingCommand") as NotificationCase

val buildServerProcessIssuesFailure: NotificationCase get() = ServiceLocator.getBean("buildServerProcessIssuesFailure") as NotificationCase
