/*
 * Runs every pull action in list order against one context from newContext, then marks the
 * processor as synchronized in a transaction unless the context failed.
 */
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.vcsCommonService
import mu.KLogging

abstract class PullingPipeline<CONTEXT : PipelinePullingContext>(open val processor: XdVcsChangeProcessor, val actions: List<PullAction<CONTEXT>>) {
  companion object : KLogging()

  abstract fun newContext(): CONTEXT?
  fun execute(): CONTEXT? {
    val context = newContext() ?: return null
    try {
      var failed = false
      for (action in actions) {
        action.execute(context)
        failed = context.failed
        // The first failure stops the remaining actions and skips finishContext.
        if (failed) break
      }
      if (!failed) {
        finishContext(context)
      }
    } catch (e: Exception) {
      logger.error(e) { "fail to process pipeline" }
    }
    return context
  }

  protected open fun finishContext(context: CONTEXT) = transactional {
    vcsCommonService.setSynchronizedAt(context.processor)
  }
}
