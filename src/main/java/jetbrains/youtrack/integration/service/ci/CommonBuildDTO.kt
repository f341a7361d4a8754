/*
 * Mutable base DTO for a CI build, with helpers that let subclasses take issue IDs from commit
 * text and from the branch name through AbstractVcsItemsService.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.integration.service.vcs.AbstractVcsItemsService

open class CommonBuildDTO {
    var id: Long = 0
    var number: String? = null
    var status: BuildStatus? = null
    var relatedIssues: Set<String>? = null
    var start: Long? = null
    var type: BuildType? = null
    var branch: String? = null
    var defaultBranch = false

    protected fun String?.extractIssuesIds(): Set<String> = AbstractVcsItemsService.extractIdFromCommit(this)

    protected fun getIssueFromBranch(): Set<String> = AbstractVcsItemsService.extractIdFromBranchName(branch)
}
