/*
 * Reacts synchronously to project updates by creating an XdDisableProjectVcsUserJob for a project
 * that has just been archived.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.job.XdDisableProjectVcsUserJob
import jetbrains.youtrack.persistent.scheduledForRemoval
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class VcsProjectArchivedListener : SelfRegisteredXdListener<XdProject>() {
    override fun updatedSync(old: XdProject, current: XdProject) {
        // Fires only on the transition into archived: the flag must have changed in this update
        // and now be true. Projects scheduled for removal are skipped.
        if (old.hasChanges(XdProject::archived) && current.archived && !current.scheduledForRemoval) {
            XdDisableProjectVcsUserJob.new { project = current }.onCreate()
        }
    }
}
