/*
 * Exposes a project's change processors as a REST sub-resource. invoke wraps one Project in an
 * entity-sequence resource whose listing is the subclass's changesProcessors query narrowed to
 * that project. Edits go through doApply, which ties each saved processor to the wrapped project,
 * and deletes remove the underlying entity. Update checks defer to the project, while read access
 * is also granted by admin read permission.
 */
package jetbrains.youtrack.integration.gaprest

import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlin.reflect.KClass
import kotlinx.dnq.query.XdQuery

abstract class ProjectChangesProcessorsResource : PluginResource<Project> {
    override fun invoke(item: Project): RootEntitySequenceResource<ChangesProcessor> {
        return object : RootEntitySequenceResource<ChangesProcessor> {

            override val baseType: KClass<out ChangesProcessor>
                get() = ChangesProcessor::class

            override fun getAll(): Sequence<ChangesProcessor> =
                ChangesProcessor.filterByProject(changesProcessors, item)

            /**
             * super.doApply runs first, so result holds the incoming values. If the request names
             * a project other than item, it is refused with 403. Otherwise the project is set to
             * item, which also attaches processors sent with no project.
             */
            override fun doApply(entity: ChangesProcessor): ChangesProcessor {
                val result = super.doApply(entity)
                // a processor may not be moved to another project
                if (entity.provides(ChangesProcessor::project) && result.project != item) {
                    throw ForbiddenException()
                }
                result.project = item
                return result
            }

            override fun doDelete(entity: ChangesProcessor) {
                EntityOperations.remove(entity.entity)
            }

            override fun assertUpdateAccess() = item.assertUpdateAccess()

            override fun assertAccess() =
                assertAccess(item.canAccess() || hasPermission(loggedInUser, Permission.ADMIN_READ_APP))

        }
    }

    /**
     * Subclasses supply the unfiltered processor query, and getAll narrows it to the wrapped
     * project.
     */
    abstract val changesProcessors: XdQuery<XdVcsChangeProcessor>
}
