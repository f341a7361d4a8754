/*
 * Exposes the issue property of XdVcsChange as a mutable property reference, whose getter and
 * setter cast the untyped receiver to XdVcsChange.
 */
package jetbrains.youtrack.integration.workflow

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object VcsMethodsIssueProperty : MutablePropertyReference1Impl(XdVcsChange::class.java, "issue", "getIssue()Ljetbrains/youtrack/core/persistent/issue/XdIssue;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as XdVcsChange).issue
    /**
     * Because the value is cast to the non-null XdIssue type, passing null throws instead of
     * clearing the issue.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChange).issue = value as XdIssue
    }
}
