package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("vcsJobProcessor")
@LocalScoped
class VcsJobProcessor(threadPool: VcsJobThreadPool) : AbstractLocalJobProcessor<VcsJob>(threadPool)

internal fun getMaxPoolSize(): IntParameter {
    val propertyName = "jetbrains.youtrack.vcs.threads"
    val defaultValue = 2
    return IntParameter.fromConfig(propertyName, defaultValue)
}

val vcsJobProcessor: VcsJobProcessor get() = ServiceLocator.getBean<VcsJobProcessor>("vcsJobProcessor")
