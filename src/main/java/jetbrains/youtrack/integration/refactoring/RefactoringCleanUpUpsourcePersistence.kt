/*
 * Removes Upsource integration data as a series of separate transactions. For each Upsource
 * changes processor, it detaches that processor from the VCS changes it leads, and deletes any
 * change that has no other processor left. It then deletes the processors and all Upsource
 * servers, drops the UpsourceTriggerSettings entity type, and strips two properties from every
 * no-user reason. It marks itself applied last.
 */
package jetbrains.youtrack.integration.refactoring

import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.upsource.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.persistence.upsource.XdUpsourceServer
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.refactoring.XdRefactoring

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

class RefactoringCleanUpUpsourcePersistence : XdRefactoring() {

  /**
   * Returning false lets apply open its own transactional blocks instead of running in one
   * transaction.
   */
  override fun requireTnx(): Boolean = false

  override fun apply() {
    // The list is loaded once in its own transaction and then reused by every later transaction.
    val changesProcessors = transactional { XdUpsourceChangesProcessor.all().toList() }

    /**
     * Number of changes per processor that were deleted because no other processor was left on them.
     */
    val removedChanges: MutableMap<XdUpsourceChangesProcessor, AtomicInteger> = HashMap()

    logger.info("Removing all upsource changes processors. There are ${changesProcessors.size} of them")

    changesProcessors.forEach { processor ->
      transactional {
        logger.info("Processing upsource integration ${processor.logPrefix}")
      }
      var automaticFixed = 0
      var count = 0
      transactional {
        val possibleAffectedChanges = XdVcsChange.filterByMainProcessor(processor)
        possibleAffectedChanges.asSequence().forEach { change ->
          if (!with(XdVcsChange) { change.removeProcessor(processor) }) {
            // A false result means the processor was the change's only one, so the change is
            // counted for the log and deleted.
            removedChanges.computeIfAbsent(processor) { AtomicInteger() }.incrementAndGet()
            change.delete()
          } else {
            ++automaticFixed
          }
          ++count
          // Flushes every 1000 changes within the single transaction; the counter then restarts at
          // 0.
          if (count >= 1000) {
            flush()
            count = 0
          }
        }
      }

      transactional {
        // The removed count falls back to 0 when no change was deleted for this processor.
        logger.info("Removed upsource from changes processor in  $automaticFixed changes, and ${removedChanges[processor]?.get() ?: 0} changes removed because no other processor was available ${processor.logPrefix}")
      }
    }

    transactional {
      // Processors are deleted only after all their changes have been detached or removed.
      changesProcessors.forEach { it.delete() }

      XdUpsourceServer.all().asSequence().forEach {
        it.delete()
      }
    }

    transactional {
      transientEntityStore.deleteEntityTypeRefactoring("UpsourceTriggerSettings")
    }

    transactional {
      XdNoUserReason.all().asSequence().forEach {
        it.entity.deleteProperty("code")
        it.entity.deleteProperty("processorType")
      }
    }

    transactional {
      markApplied()
    }
  }
}
