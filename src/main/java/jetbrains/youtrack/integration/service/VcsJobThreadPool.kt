/*
 * Job thread pool named "vcs", sized by getMaxPoolSize, and injected into VcsJobProcessor.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import org.springframework.stereotype.Component

@Component
class VcsJobThreadPool : AbstractJobThreadPool("vcs", getMaxPoolSize())
