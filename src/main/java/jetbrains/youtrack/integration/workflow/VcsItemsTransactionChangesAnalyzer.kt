/*
 * Tells the workflow engine whether the current transaction touched VCS items and which issue they
 * belong to. Both answers come from vcsWorkflowSupport's summary, not from the change argument.
 */
package jetbrains.youtrack.integration.workflow

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.springframework.stereotype.Service

@Service
class VcsItemsTransactionChangesAnalyzer : TransactionChangesAnalyzer {
    override fun isApplicableTo(change: TransientEntityChange): Boolean {
        val summary = vcsWorkflowSupport.summary() ?: return false
        return summary.hasChanges()
    }

    override fun getAffectedEntities(change: TransientEntityChange): Set<XdIssue> {
        val summary = vcsWorkflowSupport.summary()
        // The set holds at most one issue, the summary's own, and is empty when there is no
        // summary.
        return if (summary != null) setOf(summary.issue) else emptySet()
    }
}
