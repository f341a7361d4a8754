/*
 * Plugs VCS integration settings into project resources: get views the project's own database
 * entity through ProjectVcsIntegrationSettings, so no separate record is stored.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPluginExtension
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service
open class VcsChangesProcessorsProjectPluginExtension : ProjectPluginExtension {
    override fun getName(): String = "vcsIntegrationSettings"

    override fun get(resource: Project): ProjectVcsIntegrationSettings =
            XodusDatabase.wrap(ProjectVcsIntegrationSettings::class.java,
                    resource.xdEntity.entity)
}
