/*
 * Builds a localized constraint error message about VCS changes by handing a localized link
 * description and an issue lookup to the adjustable issue report inherited from
 * ConstraintsErrorMessageUtil.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import com.jetbrains.teamsys.dnq.association.AssociationSemantics

/**
 * The private constructor leaves the companion function as the only way to use this class.
 */
class VcsConstraintErrorMessageUtil private constructor() : ConstraintsErrorMessageUtil() {
    companion object {

        fun createReportAboutVcsChanges(teamcityChanges: Iterable<Entity>, hasMore: Boolean): String {
            val linkDescription = localizer.localizedMsg("TeamcityConstraintErrorMessageUtil.author_of_teamcity_changes_attached_to")

            return ConstraintsErrorMessageUtil.createAdjustableReportAboutIssues(
                    linkDescription,
                    { entity: Entity -> AssociationSemantics.getToOne(DnqUtils.cast(entity, "VcsChange"), "issue") },
                    teamcityChanges,
                    hasMore)
        }
    }
}
