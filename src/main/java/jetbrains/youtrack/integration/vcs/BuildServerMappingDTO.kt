/*
 * Describes a build server URL mapped to a project, with optional command.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.core.persistent.issue.XdProject

interface BuildServerMappingDTO {
    val serverUrl: String
    val project: XdProject
    val command: String?
    val integrationName: String?
}
