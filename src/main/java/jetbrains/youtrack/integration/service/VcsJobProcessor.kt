/*
 * Spring-managed processor for VcsJob, running on the injected VcsJobThreadPool. Its pool size
 * comes from configuration.
 */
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
    /**
     * Reads the thread count from the key jetbrains.youtrack.vcs.threads and uses 2 if it is not
     * set.
     */
    return IntParameter.fromConfig("jetbrains.youtrack.vcs.threads", 2)
}

/**
 * A getter, so the bean is looked up again on every access.
 */
val vcsJobProcessor: VcsJobProcessor get() = ServiceLocator.getBean<VcsJobProcessor>("vcsJobProcessor")
