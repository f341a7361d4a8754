/*
 * Abstract base that binds build handling to one change processor. Subclasses supply the last
 * build date, the branch action, the notification DTO and the hasBuildTaxidermy check.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction

abstract class BuildProcessingAdapter(val buildProcessor: XdVcsChangeProcessor) {
    /**
     * This value is nullable, so callers must handle the case where there is no value.
     */
    abstract val lastBuildDate: Long?
    abstract val action: XdAbstractBranchAction
    abstract fun toNotificationDTO(): BuildServerMappingDTO
    abstract fun hasBuildTaxidermy(): Boolean
}
