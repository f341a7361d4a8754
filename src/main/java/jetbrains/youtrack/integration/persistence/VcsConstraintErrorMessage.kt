/*
 * Builds the localized constraint-error text that lists the VCS changes blocking an operation,
 * resolving each change entity to its issue and passing them to the inherited adjustable issue
 * report.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.toXd

object VcsConstraintErrorMessage : ConstraintsErrorMessageUtil() {


    fun createReportAboutVcsChanges(changes: Iterable<Entity>, hasMore: Boolean): String = createAdjustableReportAboutIssues(
            localizer.localizedMsg("TeamcityConstraintErrorMessageUtil.author_of_teamcity_changes_attached_to"),
            { entity: Entity -> entity.toXd<XdVcsChange>().issue.entity }, changes, hasMore)
}
