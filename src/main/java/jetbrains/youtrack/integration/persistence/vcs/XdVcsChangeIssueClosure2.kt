package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

internal object XdVcsChangeIssueClosure2 : KProperty1<XdIssue, XdMutableQuery<XdVcsChange>> by XdIssue::vcsChanges
