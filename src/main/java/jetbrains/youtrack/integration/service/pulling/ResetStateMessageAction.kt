/*
 * Pull step that always prepares, then in one transaction logs the start of polling for the
 * processor and clears its progress state message.
 */
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.service.progressStateHolder

class ResetStateMessageAction<CONTEXT : PipelinePullingContext> : PullAction<CONTEXT> {
  override fun tryPrepare(context: CONTEXT): Boolean = true

  override fun process(context: CONTEXT) = transactional {
    context.processor.logInfo("start pooling")
    progressStateHolder.setStateMessage(context.processor, null)
  }
}
