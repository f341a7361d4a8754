package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N

var XdIssue.hasImportedVcsChanges by xdBooleanProp("\$\$hasImportedVcsChanges\$\$")

val XdIssue.vcsChanges: XdMutableQuery<XdVcsChange> by xdLink0_N(XdVcsChange::issue, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

fun XdIssue.findChangeByVersion(version: String?): XdVcsChange? {
    return vcsChanges.filter { it.version eq version }.firstOrNull()
}
