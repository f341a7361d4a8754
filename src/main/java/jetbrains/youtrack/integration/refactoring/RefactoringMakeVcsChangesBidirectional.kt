/*
 * Data migration that adds each VCS change having an issue to that issue's vcsChanges link. It
 * first snapshots the local ids of all XdVcsChange entities in a read-only transaction. It then
 * walks them in batches of 10000, each batch in its own exclusive transaction, logging progress
 * after each one, and finally marks the refactoring applied.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.exodus.core.dataStructures.LongArrayList
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.util.getDBName
import mu.KLogging
import kotlin.math.min

class RefactoringMakeVcsChangesBidirectional : XdRefactoring() {
    companion object : KLogging()

    override fun apply() {
        val vcsChangeType = XdVcsChange.entityType
        val issueLink = XdVcsChange::issue.getDBName()
        val vcsChangesLink = XdIssue::vcsChanges.getDBName()
        val store = persistentEntityStore
        /**
         * The type id is read once, so each entity id can be rebuilt from a local id without a
         * lookup.
         */
        val vcsChangeTypeId = store.computeInReadonlyTransaction { store.getEntityTypeId(vcsChangeType) }
        /**
         * The snapshot is taken before any writes, and entities are rebuilt from these ids later.
         */
        val vcsChanges = store.computeInReadonlyTransaction { txn ->
            LongArrayList().also { result ->
                txn.getAll(vcsChangeType).forEach { result.add(it.id.localId) }
            }
        }
        // link changes to their issues in batches, one exclusive transaction per batch
        val batch = 10000
        var processed = 0
        while (processed < vcsChanges.size()) {
            store.executeInExclusiveTransaction { _ ->
                for (i in 0..min(batch, vcsChanges.size() - processed) - 1) {
                    val vcsChange = PersistentEntity(
                            store,
                            PersistentEntityId(vcsChangeTypeId, vcsChanges[processed++])
                    )
                    // The safe call skips changes that have no issue.
                    vcsChange.getLink(issueLink)?.addLink(vcsChangesLink, vcsChange)
                }
            }
            logger.info("Commits processed: $processed of ${vcsChanges.size()}")
        }
        markApplied()
    }
}
