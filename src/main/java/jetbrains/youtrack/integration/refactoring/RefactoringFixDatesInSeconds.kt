/*
 * Converts VCS change dates stored in seconds into milliseconds. It takes the changes dated no
 * later than 1971, rewrites them in batches, and then marks itself applied.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence

import kotlinx.dnq.query.filter

import org.joda.time.DateTime

class RefactoringFixDatesInSeconds : XdRefactoring() {
    companion object {
        /**
         * A seconds value read as milliseconds lands close to 1970. For example, 1,600,000,000
         * read as milliseconds is about 18.5 days after the epoch, so it falls below this cutoff.
         */
        val LITTLE_YEAR: DateTime = DateTime().withYear(1971)
    }

    override fun requireTnx(): Boolean = false

    override fun apply() {
        transactional {
            val notProcessedChanges = XdVcsChange.filter { it.date le LITTLE_YEAR } // skips entities that were already converted
            notProcessedChanges.processInBatchesReducingSequence("Replacing dates in seconds to dates in millis  %d") {
                // A zero date cannot be scaled, so the fetched time is used instead.
                if (it.date.millis == 0L) {
                    it.date = DateTime(it.fetched)
                } else {
                    // For example, 1,600,000,000 seconds becomes 1,600,000,000,000 milliseconds.
                    it.date = DateTime(it.date.millis * 1000)
                }
                logger.info("Updating empty date for ${it.version} to ${it.date.millis}")
            }
        }

        transactional {
            markApplied()
        }
    }

}
