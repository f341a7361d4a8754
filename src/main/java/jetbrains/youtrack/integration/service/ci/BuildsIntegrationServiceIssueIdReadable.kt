/*
 * Function object that maps an issue to its readable ID as a CharSequence.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal object BuildsIntegrationServiceIssueIdReadable : (XdIssue) -> CharSequence {
    override fun invoke(it: XdIssue) = it.idReadable
}
