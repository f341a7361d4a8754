/*
 * Turns the VCS items linked to an issue or article through mentionedInVcsChanges into MentionedIn
 * entries. Each entry pairs the item's own issue, wrapped as an Issue entity, with the item itself
 * wrapped as a REST entity whose type resolveAndMap chooses.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.MentionedIn
import jetbrains.charisma.persistent.MentionedInProvider
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.vcs.PullRequest
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.mentionedInVcsChanges
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import kotlinx.dnq.query.asSequence

class VcsChangesMentionedInProvider : MentionedInProvider {
    /**
     * Sequence.map is lazy, so each item is wrapped only as the caller iterates. The first
     * argument is taken from the item's issue property, not from the issue parameter.
     */
    override fun loadMentionedInData(issue: XdIssue): Sequence<MentionedIn> =
            issue.mentionedInVcsChanges.asSequence().map { MentionedIn(XodusDatabase.wrap(Issue::class.java, it.issue.entity), resolveAndMap(it)) }

    /**
     * The article only selects which items are returned; the first element of each entry is still
     * the item's issue, wrapped as Issue.
     */
    override fun loadMentionedInData(article: XdArticle): Sequence<MentionedIn> =
            article.mentionedInVcsChanges.asSequence().map { MentionedIn(XodusDatabase.wrap(Issue::class.java, it.issue.entity), resolveAndMap(it)) }

    // Pull requests and plain VCS changes are exposed through different REST entity types
    private fun resolveAndMap(item: XdAbstractVcsItem): DatabaseEntity = if (item is XdPullRequest) XodusDatabase.wrap(PullRequest::class.java, item.entity) else XodusDatabase.wrap(VcsChange::class.java, item.entity)
}
