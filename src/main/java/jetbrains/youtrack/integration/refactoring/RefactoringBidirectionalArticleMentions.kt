/*
 * Adapts the generic bidirectional-mention refactoring to VCS items. The two backward properties
 * tell the base class how issues and articles reach the VCS items that mention them.
 * mentionProviders supplies the VCS items that mention anything at all.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.mentionedInVcsChanges
import jetbrains.youtrack.refactoring.RefactoringBidirectionalMentions

import kotlin.reflect.KProperty1

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

class RefactoringBidirectionalArticleMentions : RefactoringBidirectionalMentions<XdAbstractVcsItem>() {
    override val backwardIssueProperty: KProperty1<XdIssue, XdMutableQuery<XdAbstractVcsItem>> = XdIssue::mentionedInVcsChanges
    override val backwardArticleProperty: KProperty1<XdArticle, XdMutableQuery<XdAbstractVcsItem>> = XdArticle::mentionedInVcsChanges
    /**
     * A single or-condition is used, so an item mentioning both an issue and an article is
     * returned once, and an item mentioning neither is left out.
     */
    override val mentionProviders: XdQuery<XdAbstractVcsItem>
        get() {
            return XdAbstractVcsItem.filter {
                it.mentionedIssues.isNotEmpty().or(it.mentionedArticles.isNotEmpty())
            }
        }
}
