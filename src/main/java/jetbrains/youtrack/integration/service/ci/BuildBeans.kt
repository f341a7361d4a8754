/*
 * Exposes the BuildsProvider bean as a top-level property.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.api.buildservers.BuildsProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * The getter looks the bean up again on every read.
 */
val buildsProvider: BuildsProvider
    get() = ServiceLocator.getBean("buildsProvider") as BuildsProvider
