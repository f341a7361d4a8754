/*
 * Holds the VCS items added to and removed from one issue in a transaction, with a change test and
 * a subtype filter.
 */
package jetbrains.youtrack.integration.workflow

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem

data class VcsChangesSummary<T : XdAbstractVcsItem>(
    val issue: XdIssue,
    val added: List<T>,
    val removed: List<T>
) {
    fun hasChanges() = added.isNotEmpty() || removed.isNotEmpty()

    /**
     * Narrows both lists to T and keeps the issue, so added [change, other] becomes [change].
     */
    inline fun <reified T : XdAbstractVcsItem> filterSummary(): VcsChangesSummary<T> {
        return VcsChangesSummary(issue, added.filterIsInstance<T>(), removed.filterIsInstance<T>())
    }
}
