/*
 * Looks up the bean registered as "buildsProvider" through ServiceLocator and casts it to
 * BuildsProvider.
 */
package jetbrains.youtrack.integration.service

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.buildservers.BuildsProvider

fun getBuildsProvider(): BuildsProvider = ServiceLocator.getBean("buildsProvider") as BuildsProvider
