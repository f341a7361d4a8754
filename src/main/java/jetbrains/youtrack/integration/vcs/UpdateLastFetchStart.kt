/*
 * A pull action that always prepares and, in a transaction on the transient store, saves the
 * current time in epoch milliseconds as the server's last fetch start.
 */
package jetbrains.youtrack.integration.vcs

import java.time.Instant

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.persistence.XdVcsServer

class UpdateLastFetchStart(
    private val server: XdVcsServer
) : PullAction {

  override fun tryPrepare(): Boolean = true

  override fun process() {
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      server.lastFetchStart = Instant.now().toEpochMilli()
    }
  }
}
