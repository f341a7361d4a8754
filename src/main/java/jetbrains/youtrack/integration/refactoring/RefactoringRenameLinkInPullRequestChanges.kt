/*
 * Copies the old created property of pull request changes into fetched, clears created, then marks
 * the refactoring applied. Only changes whose created property is non-null are queried and
 * processed in batches. Once a change is processed its created is null, so it no longer matches
 * that query.
 */
package jetbrains.youtrack.integration.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.query.PropertyNotNull
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import kotlinx.dnq.query.query
import mu.KLogging

class RefactoringRenameLinkInPullRequestChanges : XdRefactoring() {
    companion object : KLogging()

    override fun apply() {
        val oldName = "created"
        XdPullRequestChange
                .query(PropertyNotNull(oldName))
                .processInBatchesReducingSequence("Processed %d pull request changes") { xdPullRequestChange ->
                    val currEntity = xdPullRequestChange.entity
                    // The query guarantees a non-null value, and the cast requires it to be stored
                    // as a Long.
                    val newValue = PrimitiveAssociationSemantics.get(currEntity, oldName, null) as Long
                    xdPullRequestChange.fetched = newValue
                    PrimitiveAssociationSemantics.set(currEntity, oldName, null)
                }
        markApplied()
    }
}
