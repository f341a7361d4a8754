package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

/** The VCS items whose text mentions the issue: the other end of [XdAbstractVcsItem.mentionedIssues]. */
val XdIssue.mentionedInVcsChanges: XdMutableQuery<XdAbstractVcsItem> by xdLink0_N(
    XdAbstractVcsItem::mentionedIssues, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR
)

/** The VCS items whose text mentions the article: the other end of [XdAbstractVcsItem.mentionedArticles]. */
val XdArticle.mentionedInVcsChanges: XdMutableQuery<XdAbstractVcsItem> by xdLink0_N(
    XdAbstractVcsItem::mentionedArticles, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR
)
