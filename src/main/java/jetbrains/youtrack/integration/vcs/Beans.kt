/*
 * Looks up two services by bean name on every access and casts them to their types, so a bean of
 * another type fails with ClassCastException.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.misc.ProgressStateHolder
import jetbrains.youtrack.integration.service.VcsServiceFactory

val progressStateHolder: ProgressStateHolder
    get() = ServiceLocator.getBean("progressStateHolder") as ProgressStateHolder
val serviceFactory: VcsServiceFactory
    get() = ServiceLocator.getBean("vcsServiceFactory") as VcsServiceFactory
