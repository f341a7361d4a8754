/*
 * Sets every branch action's relatedIssuesQueryFilter to the builds provider's default filter,
 * overwriting any value already there, then marks the refactoring applied. The class is a Spring
 * component.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.ci.buildsProvider
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class RefactoringSetupRelatedIssuesQuery : XdRefactoring() {
    override fun apply() {
        XdAbstractBranchAction
                .all()
                .asSequence()
                .forEach { it.relatedIssuesQueryFilter = buildsProvider.defaultRelatedIssuesQueryFilter }
        markApplied()
    }
}
