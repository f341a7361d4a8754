/*
 * Wraps an XdDisableProjectVcsUserJob entity as a user job linked to a project.
 */
package jetbrains.youtrack.integration.gap.job

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.persistence.job.XdDisableProjectVcsUserJob

open class DisableProjectVcsUserJob : UserJob() {
    override val xdEntity: XdDisableProjectVcsUserJob by entityDelegate()

    var project: Project? by directed(Project::class.java)

    /**
     * Permission is always refused, whatever project is linked.
     */
    override fun isOperationPermitted() = false
}
