/*
 * A pipeline step: process runs only when tryPrepare returns true and the context has not failed.
 */
package jetbrains.youtrack.integration.service.pulling

interface PullAction<CONTEXT : PipelinePullingContext> {
  fun tryPrepare(context: CONTEXT): Boolean
  fun process(context: CONTEXT)
  fun execute(context: CONTEXT) {
    if (tryPrepare(context) && !context.failed) {
      process(context)
    }
  }
}
