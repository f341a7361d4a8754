/*
 * A pull action that always prepares, then in one transaction on the transient store logs the
 * start of polling and clears the processor's state message by setting it to null.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

class ResetStateMessageAction(
    private val processor: XdVcsChangeProcessor
) : PullAction {
  override fun tryPrepare() = true

  override fun process() {
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      processor.logInfo("start pooling")
      progressStateHolder.setStateMessage(processor, null)
    }
  }
}
