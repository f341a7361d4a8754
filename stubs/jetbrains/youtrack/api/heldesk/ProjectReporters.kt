// Stand-in for the YouTrack host: helpdesk reporters of a project (users in the project's "<shortName> Reporters" group).
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence

object ProjectReportersProvider {
    fun isReporter(user: XdUser, project: XdProject): Boolean =
        user.groups.asSequence().any { it.name == "${project.shortName} Reporters" }
}

val projectReportersProvider: ProjectReportersProvider get() = ProjectReportersProvider
