/*
 * Defines the contract for one VCS integration: its processor entity type, its integration-type
 * key, enablement checks, URL provider and conversion of stored changes to CommonChangeDTOs.
 * Default methods supply project-based rules. Commands apply only when the issue is in the
 * processor's own project, while changes attach when the issue is in that project or in one of its
 * related projects. tweakChangeDto copies the stored change's fields onto a DTO so implementations
 * can reuse it in mapChange.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

interface VcsService<PROCESSOR : XdVcsChangeProcessor> {
    val entityType: XdEntityType<PROCESSOR>

    val integrationType: String

    fun executeProcessing(processor: PROCESSOR, author: XdSuperUser, softRestrictions: Boolean = false, action: () -> Unit)

    val urlProvider: VcsUrlProvider<PROCESSOR>

    fun tryFindChange(processor: PROCESSOR, hash: String, change: VcsChange?): CommonChangeDTO?

    fun mapChange(change: XdVcsChange): CommonChangeDTO

    fun isEnabled(server: XdVcsServer): Boolean

    /**
     * Enabled only when the processor's own flag is set and its server passes the server-level
     * check.
     */
    fun isEnabled(processor: PROCESSOR): Boolean {
        return processor.enabled && isEnabled(processor.server)
    }

    fun shouldApplyCommand(issue: XdIssue, processor: PROCESSOR): Boolean {
        return processor.project == issue.project
    }

    /**
     * For a processor on project A with related project B, an issue in B gets the change attached,
     * but shouldApplyCommand returns false for it.
     */
    fun shouldAttachChange(issue: XdIssue, processor: PROCESSOR): Boolean {
        val project = issue.project
        return project == processor.project || processor.relatedProjects.contains(project)
    }

    /**
     * No-op by default.
     */
    fun afterChangeProcessing(processor: PROCESSOR, dto: CommonChangeDTO) {
    }

    fun isEnabled(): Boolean

    fun tweakChangeDto(vcsChange: XdVcsChange, dto: CommonChangeDTO) {
        dto.source = vcsChange
        // The change's primary processor comes first, followed by its additional processors.
        dto.processors = listOf(vcsChange.processor, *vcsChange.processors.toList().toTypedArray())
        dto.displayName = vcsChange.userName
        dto.user = vcsChange.user
        // The date is stored on the DTO as epoch milliseconds.
        dto.date = vcsChange.date.millis
        dto.comment = vcsChange.text
        dto.version = vcsChange.version
        dto.files = vcsChange.files
        dto.issue = vcsChange.issue
        dto.commandExecutionInfos = vcsChange.getCommandExecutionInfos()
        dto.state = vcsChange.state
        dto.branch = vcsChange.branch
        dto.noUserReason = vcsChange.noUserReason
        dto.noHubUserReason = vcsChange.noHubUserReason
    }

}
