/*
 * Top-level properties that look up the progress state holder and VCS service registry beans by
 * name on every access.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

val progressStateHolder: ProgressStateHolder
    get() = ServiceLocator.getBean("progressStateHolder") as ProgressStateHolder

val serviceRegistry: VcsServiceRegistry
    get() = ServiceLocator.getBean("vcsServiceRegistry") as VcsServiceRegistry
