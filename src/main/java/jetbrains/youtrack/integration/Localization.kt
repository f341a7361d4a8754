/*
 * Looks up localized messages through the host localizer; the issue id fills the {0} placeholder.
 */
package jetbrains.youtrack.integration

import jetbrains.youtrack.core.l10n.localizer

object Localization {
    fun issueHasNoChanges(issueId: String): String = localizer.localizedMsg("Localization.Issue_{0}_has_no_VCS_changes", issueId)

    fun invalidBranchSpecification(): String = localizer.localizedMsg("Localization.Invalid_branch_specification")
}
