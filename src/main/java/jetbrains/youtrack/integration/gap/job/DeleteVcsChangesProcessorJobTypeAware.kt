/*
 * Spring component that finds the user jobs tied to a given entity when that entity is their
 * changes processor.
 */
package jetbrains.youtrack.integration.gap.job

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.persistence.job.XdDeleteVcsChangesProcessorJob
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class DeleteVcsChangesProcessorJobTypeAware : UserJobTypeAware {
    /**
     * The query keeps only XdDeleteVcsChangesProcessorJob entities whose processor link equals
     * entity, typed as XdUserJob.
     */
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> =
            XdDeleteVcsChangesProcessorJob.query(eq(XdDeleteVcsChangesProcessorJob::processor, XdDeleteVcsChangesProcessorJob::class, entity))
}
