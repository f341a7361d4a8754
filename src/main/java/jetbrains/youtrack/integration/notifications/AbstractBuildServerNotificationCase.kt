/*
 * Base for build-server notification cases that turns them on only when a VCS change processor
 * from a build server exists. Both overrides run the same check on each processor's runtime class
 * name, and isEnabled limits it to one project.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.WithIntegration
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

abstract class AbstractBuildServerNotificationCase(name: String, l10nTitleId: String, l10nDescriptionId: String, filePattern: String) : AbstractNotificationCase(name, l10nTitleId, l10nDescriptionId, filePattern), WithIntegration {
    /**
     * Scans every processor in turn and returns the first whose simple class name contains
     * "Teamcity" or "Jenkins", or null if none does. The match is a case-sensitive substring test.
     */
    override fun findIntegration(): XdEntity? = XdVcsChangeProcessor.all().asSequence().firstOrNull { it.javaClass.simpleName.let { it.contains("Teamcity") || it.contains("Jenkins") } }
    /**
     * Runs the same name test on the given project's processors only, so a project whose only
     * processors belong to other integrations gets false.
     */
    override fun isEnabled(project: XdProject): Boolean = XdVcsChangeProcessor.query(XdVcsChangeProcessor::project eq project).asSequence().firstOrNull { it.javaClass.simpleName.let { it.contains("Teamcity") || it.contains("Jenkins") } } != null
}
