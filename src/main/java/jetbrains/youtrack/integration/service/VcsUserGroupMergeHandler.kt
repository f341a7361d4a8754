/*
 * Keeps the group visibility of VCS change processors in step when user groups are merged or
 * deleted. Each hook runs one query for processors whose visibleForGroups contains the group and
 * applies an edit to each one; hasUsages reports whether that query finds any.
 */
package jetbrains.youtrack.integration.service

import jetbrains.charisma.service.XdUserGroupMergeHandler
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class VcsUserGroupMergeHandler : XdUserGroupMergeHandler {

    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        modifyRelevant(from) { processor ->
            processor.visibleForGroups.remove(from)
            // The merged-away group is removed and the target group takes its place in the
            // visibility set.
            processor.visibleForGroups.add(to)
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        // The successor is not added, so these processors lose this group's visibility without
        // gaining another.
        modifyRelevant(deleted) { processor ->
            processor.visibleForGroups.remove(deleted)
        }
    }

    override fun hasUsages(group: XdUserGroup): Boolean =
            relevantProcessorsQuery(group).any()

    private fun relevantProcessorsQuery(group: XdUserGroup): XdQuery<XdVcsChangeProcessor> =
            XdVcsChangeProcessor.all().query(XdVcsChangeProcessor::visibleForGroups.contains(group))

    private fun modifyRelevant(group: XdUserGroup, modifier: (XdVcsChangeProcessor) -> Unit) {
        relevantProcessorsQuery(group).asSequence().forEach { processor ->
            modifier(processor)
        }
    }
}
