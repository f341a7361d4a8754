/*
 * Disables every VCS change processor of one project as a background user job kept in the
 * transient store, logging the archived-project reason on each processor.
 */
package jetbrains.youtrack.integration.persistence.job

import jetbrains.charisma.executor.SilentTransactionalUserActionJob
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1

open class XdDisableProjectVcsUserJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdDisableProjectVcsUserJob>("DisableProjectVcsUserJob", TransientStoreContainer) {
        override fun new(init: XdDisableProjectVcsUserJob.() -> Unit): XdDisableProjectVcsUserJob {
            return super.new {
                XdUserJob.doInit(this)
                init()
            }
        }
    }

    /**
     * Required link; deleting the project also deletes this job entity.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun generateName(): String {
        return "Disable vcs for project " + project.name
    }

    override fun getJob(): PersistentUserActionJob<*>? {
        return SilentTransactionalUserActionJob(this) { job ->
            XdVcsChangeProcessor.query(XdVcsChangeProcessor::project eq job.project).asSequence().forEach {
                it.logInfo("disable integration because main project is archived")
                it.enabled = false
                // Called inside the loop, so each processor's change is flushed before the next
                // processor is handled, instead of once at the end.
                flush()
            }
        }
    }
}
