/*
 * Defines a single mutable property reference to the issue of a VCS change. Get and set cast the
 * untyped receiver to XdVcsChange.
 */
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object VcsChangesServiceIssueProperty :
    MutablePropertyReference1Impl(XdVcsChange::class.java, "issue", "getIssue()Ljetbrains/youtrack/core/persistent/issue/XdIssue;", 0) {
    override operator fun get(receiver: Any?): Any? {
        return (receiver as XdVcsChange).issue
    }

    /**
     * A null value makes the cast to non-null XdIssue throw, so this setter cannot clear the
     * issue.
     */
    override operator fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChange).issue = value as XdIssue
    }
}
