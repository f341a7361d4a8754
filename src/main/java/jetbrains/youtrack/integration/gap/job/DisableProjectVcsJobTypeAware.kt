/*
 * Spring component whose entity lookup for this job kind yields nothing.
 */
package jetbrains.youtrack.integration.gap.job

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import org.springframework.stereotype.Component

@Component
class DisableProjectVcsJobTypeAware : UserJobTypeAware {
    /**
     * Returns an empty query whatever the entity, so this lookup adds no jobs.
     */
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> = XdUserJob.emptyQuery()
}
