package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

open class PipelinePullingContext(open val processor: XdVcsChangeProcessor) {
  private var markedFailed = false

  // A shutting down application also counts as a failure
  val failed: Boolean
    get() = applicationStateHolder.isShuttingDown || markedFailed

  /**
   * There is no reset, so a context stays failed once marked.
   */
  fun fail() {
    markedFailed = true
  }
}
