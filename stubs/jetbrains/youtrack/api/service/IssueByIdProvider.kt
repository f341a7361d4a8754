// Stand-in for the YouTrack host: issue lookup by readable id.
package jetbrains.youtrack.api.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

object IssueByIdProvider {
    fun getIssueById(id: String): XdIssue? {
        val dash = id.lastIndexOf('-')
        if (dash <= 0) return null
        val number = id.substring(dash + 1).toLongOrNull() ?: return null
        val shortName = id.substring(0, dash)
        val project = XdProject.all().asSequence().firstOrNull { it.shortName.equals(shortName, ignoreCase = true) } ?: return null
        return XdIssue.filter { (it.project eq project) and (it.numberInProject eq number) }.firstOrNull()
    }
}

val issueByIdProvider: IssueByIdProvider get() = IssueByIdProvider
