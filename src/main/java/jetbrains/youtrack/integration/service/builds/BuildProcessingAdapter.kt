/*
 * Abstract adapter pairing a change processor with the branch action to apply, the previous build
 * date, a taxidermy flag and a notification payload, all read by BuildsIntegrationService while it
 * handles a build.
 */
package jetbrains.youtrack.integration.service.builds

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.builds.XdAbstractBranchAction
import jetbrains.youtrack.integration.vcs.BuildServerMappingDTO

abstract class BuildProcessingAdapter(val buildProcessor: XdVcsChangeProcessor) {
    abstract fun toNotificationDTO(): BuildServerMappingDTO

    abstract fun hasBuildTaxidermy(): Boolean

    abstract val lastBuildDate: Long?

    abstract val action: XdAbstractBranchAction
}
