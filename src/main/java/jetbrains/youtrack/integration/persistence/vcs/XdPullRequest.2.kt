package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N

val XdIssue.pullRequests: XdMutableQuery<XdPullRequest> by xdLink0_N(
    XdPullRequest::issue, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR
)

var XdIssue.hasImportedPullRequests: Boolean by xdBooleanProp("\$\$hasImportedPullRequests\$\$")
