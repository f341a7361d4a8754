/*
 * A mutable property reference built by hand for `VcsChange.issue`: `get` reads the linked issue,
 * and `set` replaces it.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

object VcsChangeRestDocIssueProperty : MutablePropertyReference1Impl(VcsChange::class.java, "issue", "getIssue()Ljetbrains/charisma/persistent/Issue;", 0) {
    override fun get (`this`: Any?): Any? {
        return (`this` as VcsChange).issue
    }

    /**
     * A receiver that is not a `VcsChange` makes the cast throw, and so does a value that is not
     * an `Issue`, including null.
     */
    override fun set (`this`: Any?, value: Any?) {
        (`this` as VcsChange).issue = value as Issue
    }
}
