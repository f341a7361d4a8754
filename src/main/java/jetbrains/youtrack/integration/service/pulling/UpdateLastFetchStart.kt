/*
 * Always-ready pull step that, in a transaction, stores the current epoch-millisecond time as the
 * last fetch start of the processor's server.
 */
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.core.transactional
import java.time.Instant

class UpdateLastFetchStart<CONTEXT : PipelinePullingContext> : PullAction<CONTEXT> {
  override fun tryPrepare(context: CONTEXT): Boolean = true

  override fun process(context: CONTEXT) = transactional {
    context.processor.server.lastFetchStart = Instant.now().toEpochMilli()
  }
}
