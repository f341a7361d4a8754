/*
 * Exposes XdIssue::vcsChanges as a named object that serves as the opposite property of the
 * change's issue link.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

internal object XdVcsChangeIssueVcsChangesProperty : KProperty1<XdIssue, XdMutableQuery<XdVcsChange>> by XdIssue::vcsChanges
