/*
 * Defines the VCS notification group, registered as the Spring bean "vcsIntegrationGroup" that
 * VcsNotificationCases.kt looks up by name; whether it applies to a project depends on the change
 * processors stored for that project.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.api.notifications.PublicNotificationGroup
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component("vcsIntegrationGroup")
public class VcsIntegrationNotificationGroup : PublicNotificationGroup("vcs", "VcsIntegrationNotificationGroup.Vcs_integration_group_title") {

    override val ordinal: Int
        get() = 300

    // Enabled when the project has a change processor other than a TeamCity or Jenkins one
    override fun isEnabled(project: XdProject): Boolean {
        // Scans the project's processors lazily and stops at the first match, so the result is
        // true as soon as one qualifying processor exists and false for a project with none.
        return XdVcsChangeProcessor.query(XdVcsChangeProcessor::project eq project).asSequence().firstOrNull { processor ->
            val name = processor.javaClass.simpleName
            // The match is a case-sensitive substring test on the runtime class's simple name, so
            // any class whose name contains "Jenkins" is excluded.
            !name.contains("Teamcity") && !name.contains("Jenkins")
        } != null
    }

}
