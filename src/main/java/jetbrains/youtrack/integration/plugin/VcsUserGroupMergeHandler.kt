/*
 * Keeps the visibleForGroups links of XdVcsChangeProcessor entities in step when user groups are
 * merged or deleted, and reports whether a group is still referenced. All three operations share
 * one query that selects the processors whose visibleForGroups contains the given group.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.any
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class VcsUserGroupMergeHandler : UserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        modifyRelevant(from) {
            // Each matching processor loses the merged group and gains the target group in its
            // place.
            it.visibleForGroups.remove(from)
            it.visibleForGroups.add(to)
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        // Deletion only unlinks the group; the successor is not added, so a processor can end up
        // visible to fewer groups.
        modifyRelevant(deleted) {
            it.visibleForGroups.remove(deleted)
        }
    }

    override fun hasUsages(group: XdUserGroup): Boolean = relevantProcessorsQuery(group).any()

    private fun relevantProcessorsQuery(group: XdUserGroup): XdQuery<XdVcsChangeProcessor> =
            XdVcsChangeProcessor.all().query(XdVcsChangeProcessor::visibleForGroups contains group)

    private fun modifyRelevant(group: XdUserGroup, modifier: (XdVcsChangeProcessor) -> Unit) {
        relevantProcessorsQuery(group).asSequence().forEach {
            modifier(it)
        }
    }
}
