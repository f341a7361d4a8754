package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import org.springframework.stereotype.Component

@Component("vcsJobProcessor")
@LocalScoped
class VcsJobProcessor(threadPool: VcsJobThreadPool) : AbstractLocalJobProcessor<VcsJob>(threadPool)
