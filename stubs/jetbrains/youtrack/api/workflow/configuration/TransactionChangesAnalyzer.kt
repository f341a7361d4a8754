// Stand-in for the YouTrack host: tells the rule engine which issues a change of the transaction affects.
package jetbrains.youtrack.api.workflow.configuration

import jetbrains.exodus.database.TransientEntityChange
import kotlinx.dnq.XdEntity

interface TransactionChangesAnalyzer {
    fun isApplicableTo(change: TransientEntityChange): Boolean
    fun getAffectedEntities(change: TransientEntityChange): Set<XdEntity>
}
