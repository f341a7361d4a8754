// Stand-in for the YouTrack host: who may change which fields of an issue.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

object IssueSecurity {
    /** Fields of either kind may be changed by those who can update the issue's project. */
    @Suppress("UNUSED_PARAMETER")
    fun canUpdateFields(issue: XdIssue, access: IssueFieldAccess): Boolean =
        security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, issue.project)
}

val issueSecurity: IssueSecurity get() = IssueSecurity
