/*
 * Presents a project as a plugin entity whose id comes from the project's id and whose processors
 * are all change processors filtered to that project, collected into a list once at construction.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

class ProjectVcsIntegrationSettings(val project: Project) : Entity(), ProjectPlugin {
    override val id: String
        get() = "${project.id}-vcsIntegrationSettings"

    val processors: List<ChangesProcessor> = ChangesProcessor.filterByProject(XdVcsChangeProcessor.all(), project).toList()
}
