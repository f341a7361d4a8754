// Stand-in for the YouTrack host: the user-typed fields of issues.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.toList

object UserFields {
    /** The issue's assignees, in the order they were set. */
    fun getIssueAssignees(issue: XdIssue): List<XdUser> = issue.assignees.toList()
}

val userFields: UserFields get() = UserFields
