/*
 * Exposes the VCS change report as a plain two-argument function, passing the entity list and
 * hasMore flag straight to createReportAboutVcsChanges.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity

object VcsChangesReport: Function2<List<Entity>, Boolean, String> {
    override fun invoke(linked: List<Entity>, hasMore: Boolean): String {
        return VcsConstraintErrorMessageUtil.createReportAboutVcsChanges(linked, hasMore)
    }
}
