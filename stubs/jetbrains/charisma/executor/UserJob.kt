// Stand-in for the YouTrack host: REST entities of user jobs and the lookup of jobs by entity.
package jetbrains.charisma.executor

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

abstract class UserJob : DatabaseEntity() {
    override val xdEntity: XdUserJob by entityDelegate()

    /** May the current user act on the job (e.g. cancel it)? */
    open fun isOperationPermitted(): Boolean = true
}

/** Finds the jobs of one kind that concern an entity. */
interface UserJobTypeAware {
    fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob>
}
