/*
 * Registered as a Spring service, this extension attaches VCS integration settings to projects
 * under the name "vcsIntegrationSettings", building a new ProjectVcsIntegrationSettings wrapper on
 * each get call.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPluginExtension

import org.springframework.stereotype.Service

@Service
class VcsChangesProcessorsProjectPluginExtension : ProjectPluginExtension {
    override val name: String = "vcsIntegrationSettings"

    override fun get(resource: Project): ProjectVcsIntegrationSettings {
        return ProjectVcsIntegrationSettings(resource)
    }
}
