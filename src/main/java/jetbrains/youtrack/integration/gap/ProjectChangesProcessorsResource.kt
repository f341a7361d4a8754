/*
 * Serves one project's change processors as a collection resource: invoke builds, for the given
 * project, a resource that lists only that project's processors, binds every applied processor to
 * it and deletes processors straight from the database. Subclasses supply the query that the
 * listing narrows.
 */
package jetbrains.youtrack.integration.gap

import com.jetbrains.teamsys.dnq.database.EntityOperations

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import kotlinx.dnq.query.XdQuery

abstract class ProjectChangesProcessorsResource : PluginResource<Project> {

    override fun invoke(item: Project) = object : RootEntitySequenceResource<ChangesProcessor> {

        override val baseType = ChangesProcessor::class

        override fun doApply(entity: ChangesProcessor): ChangesProcessor {
            // The base apply runs first, and the project check uses its result, but only when the
            // incoming entity actually carried a project.
            val result = super.doApply(entity)
            // a processor may not be moved to another project through this resource
            if (entity.provides(ChangesProcessor::project) && result.project != item) {
                throw ForbiddenException()
            }
            // Assigned in every case, so a request that names no project is still bound here.
            result.project = item
            return result
        }

        override fun doDelete(entity: ChangesProcessor) {
            EntityOperations.remove(entity.entity)
        }

        override fun getAll(): Sequence<ChangesProcessor> =
                ChangesProcessor.filterByProject(getChangesProcessors(), item.xdEntity)

        override fun assertUpdateAccess() {
            item.assertUpdateSettingsAccess()
        }

        // Reading needs access to this project or app-wide admin read permission, while updates
        // need the project's settings rights.
        override fun assertAccess() = assertAccess(item.canAccess() || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    }

    abstract fun getChangesProcessors(): XdQuery<XdVcsChangeProcessor>
}
