/*
 * Rebuilds the stored mentions of VCS items in batches, using an offset into the query of all VCS
 * items as the cursor, which starts at zero. Each doAction call skips cursor items, takes up to
 * batchSize of them, recomputes the mentions from each item's text, and returns the advanced
 * offset. The work runs with issue updates disabled, inside one transaction, under the root user
 * set as a temporary server principal.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.persistent.issueUpdateDisabled
import jetbrains.youtrack.persistent.mention.AbstractMentionsListener
import jetbrains.youtrack.refactoring.UserJobRecursiveRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.take

class RefactoringProcessVCSEntityMentions : UserJobRecursiveRefactoring() {
    override fun initCursor() = 0L

    override fun doAction(cursor: Long, batchSize: Long): Long {
        var processed = 0L
        return runWith(issueUpdateDisabled) {
            transactional {
                val user = userService.root
                try {
                    principalManager.setTemporaryServerPrincipal(user)
                    // Recompute the mentions from the text of each VCS item in the batch
                    XdAbstractVcsItem.all().drop(cursor.toInt()).take(batchSize.toInt()).asSequence().forEach {
                        AbstractMentionsListener.updateMentioned(it, null, listOf(it.text))
                        processed += 1L
                    }
                } finally {
                    // Cleared in finally so that the temporary principal does not outlive the
                    // batch when an update throws.
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }
            // The offset advances only by the items handled, so cursor 200 with 37 items left
            // returns 237.
            cursor + processed
        }
    }

    override fun getKeyNameInitialDelay() = "jetbrains.youtrack.vcs.refactoring.RefactoringProcessVCSEntityMentions.initialDelay"
    override fun getKeyNameRecursiveDelay() = "jetbrains.youtrack.vcs.refactoring.RefactoringProcessVCSEntityMentions.recursiveDelay"
    override fun getKeyNameBatchSize() = "jetbrains.youtrack.vcs.refactoring.RefactoringProcessVCSEntityMentions.batchInterval"
    /**
     * This is 20 minutes in milliseconds, and the recursive delay below is 10 minutes.
     */
    override fun getDefaultInitialDelay() = 1000 * 60 * 20L
    override fun getDefaultRecursiveDelay() = 1000 * 60 * 10L

}
