/*
 * Spring configuration that gives the application one RefactoringList bean holding the VCS
 * integration's data migrations. The list has eight XdRefactoring instances, all created when the
 * bean method runs. The class and method are open because Kotlin classes are final by default, and
 * Spring subclasses @Configuration classes to proxy their bean methods.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.refactoring.RefactoringBidirectionalArticleMentions
import jetbrains.youtrack.integration.refactoring.RefactoringCleanUpUpsourcePersistence
import jetbrains.youtrack.integration.refactoring.RefactoringFixDatesInSeconds
import jetbrains.youtrack.integration.refactoring.RefactoringMakeVcsChangesBidirectional
import jetbrains.youtrack.integration.refactoring.RefactoringMigrateReasonsPersistentEnums
import jetbrains.youtrack.integration.refactoring.RefactoringProcessVCSEntityMentions
import jetbrains.youtrack.integration.refactoring.RefactoringRenameLinkInPullRequestChanges
import jetbrains.youtrack.integration.refactoring.RefactoringReplaceNullsInVcsChangeDate
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.refactoring.XdRefactoring
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class VcsConfiguration {

    @Bean
    open fun vcsRefactorings(): RefactoringList {
        return RefactoringList().apply {
            // The list is read-only and its order is fixed as written. To add a migration,
            // construct it here. Nothing else registers these classes in the code shown.
            refactorings = listOf<XdRefactoring>(
                    RefactoringMakeVcsChangesBidirectional(),
                    RefactoringProcessVCSEntityMentions(),
                    RefactoringRenameLinkInPullRequestChanges(),
                    RefactoringReplaceNullsInVcsChangeDate(),
                    RefactoringFixDatesInSeconds(),
                    RefactoringMigrateReasonsPersistentEnums(),
                    RefactoringCleanUpUpsourcePersistence(),
                    RefactoringBidirectionalArticleMentions()
            )
        }
    }
}
