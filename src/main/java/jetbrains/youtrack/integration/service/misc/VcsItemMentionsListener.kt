/*
 * Keeps issue mention data in step with VCS change records: when a change is moved to another
 * issue, both issues recompute their mentions, and when a change is deleted, its issue recomputes
 * them unless it is being removed too.
 */
package jetbrains.youtrack.integration.service.misc

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.persistent.mention.AbstractMentionsListener
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class VcsItemMentionsListener : SelfRegisteredXdListener<XdVcsChange>() {
  override fun updatedSyncBeforeConstraints(old: XdVcsChange, current: XdVcsChange) {
    // Mentions are recomputed only when the change is relinked, for the issue it leaves and the
    // one it joins.
    if (old.issue != current.issue) {
      AbstractMentionsListener.denormalizeMentions(old.issue)
      AbstractMentionsListener.denormalizeMentions(current.issue)
    }
  }

  override fun removedSyncBeforeConstraints(removed: XdVcsChange) {
    // An issue that is itself removed is skipped.
    if (removed.issue.isRemoved) return
    val issue = DnqUtils.fromPersistentId(DnqUtils.toPersistentId(removed.issue.entity)).toXd<XdIssue>()
    AbstractMentionsListener.denormalizeMentions(issue)
  }
}
