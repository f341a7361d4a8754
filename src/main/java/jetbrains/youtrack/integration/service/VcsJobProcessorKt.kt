@file:JvmName("VcsJobProcessorKt")

package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.spring.runtime.ServiceLocator

internal fun getMaxPoolSize(): IntParameter {
    val propertyName = "jetbrains.youtrack.vcs.threads"
    val defaultValue = 2
    return IntParameter.fromConfig(propertyName, defaultValue)
}

val vcsJobProcessor: VcsJobProcessor get() = ServiceLocator.getBean<VcsJobProcessor>("vcsJobProcessor")
