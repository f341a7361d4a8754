/*
 * A one-time data migration that fills empty date and fetched timestamps on VCS changes, pull
 * requests and pull request changes. Each entity kind gets its own transaction, which queries only
 * the rows where either field is empty and processes them in batches. An empty date takes the
 * fetched value when it has one, otherwise one time value captured at the start, and an empty
 * fetched takes that time. A last transaction marks the refactoring applied.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getSafe
import mu.KLogging
import org.joda.time.DateTime

class RefactoringReplaceNullsInVcsChangeDate : XdRefactoring() {
    companion object : KLogging()

    /**
     * apply opens its own transactional blocks, one per entity kind plus one for markApplied.
     */
    override fun requireTnx(): Boolean = false
    override fun apply() {
        // Captured once before any batch, so every filled value across all three entity kinds is
        // the same millisecond.
        val time = System.currentTimeMillis()
        transactional {
            // Matching rows with either field null means rows that have both values are never
            // visited.
            XdVcsChange
                    .query(Or(PropertyEqual("date", null), PropertyEqual("fetched", null)))
                    .processInBatchesReducingSequence("Replacing null with current time for xdVcsChange %d") {
                        with(it) {
                            // Date is filled before fetched, so the fallback reads the stored
                            // fetched: fetched 1500 gives date DateTime(1500), and only when both
                            // are null does date get time.
                            if (getSafe(XdVcsChange::date) == null) {
                                date = DateTime(fetched ?: time)
                                logger.info("Updating empty date for $version to $time")
                            }
                            if (fetched == null) {
                                fetched = time
                                logger.info("Updating empty date for $version to $time")
                            }
                        }
                    }
        }

        transactional {
            XdPullRequest
                    .query(Or(PropertyEqual("date", null), PropertyEqual("fetched", null)))
                    .processInBatchesReducingSequence("Replacing null with current time for xdPullRequest %d") {
                        with(it) {
                            if (getSafe(XdPullRequest::date) == null) {
                                date = DateTime(fetched ?: time)
                                logger.info("Updating empty date for pull request $title to $time")
                            }
                            if (fetched == null) {
                                fetched = time
                                logger.info("Updating empty fetched for $title to $time")
                            }
                        }
                    }
        }

        // Pull request changes store timestamps as longs, so zero counts as empty too
        transactional {
            XdPullRequestChange
                    .query(Or(Or(PropertyEqual("date", 0L), PropertyEqual("date", null)),
                            Or(PropertyEqual("fetched", 0L), PropertyEqual("fetched", null))))
                    .processInBatchesReducingSequence("Replacing null with current time for xdPullRequestChange %d") {
                        with(it) {
                            // Timestamps here are longs, so both zero and null count as empty.
                            if (getSafe(XdPullRequestChange::date) == null || getSafe(XdPullRequestChange::date) == 0L) {
                                // With fetched 2000, date becomes 2000; with date and fetched both
                                // 0, date becomes time and the check below then sets fetched to
                                // time as well.
                                date = if (fetched != 0L) fetched else time
                                logger.info("Updating empty date for pull request change ${parent.title} to $time")
                            }
                            if (fetched == 0L) {
                                fetched = time
                                logger.info("Updating empty fetched for pull request change ${parent.title} to $time")
                            }
                        }
                    }
        }
        transactional {
            // Runs only after the three update blocks, so an exception from any of them leaves the
            // refactoring unmarked.
            markApplied()
        }
    }
}
