/*
 * Tests how VCS changes and pull requests follow user, group, project and entity lifecycle events,
 * how their text is parsed for mentions, and two supporting services. Most tests pull a commit
 * into a fresh demo, create pull requests directly with XdPullRequest.new, then call
 * UserAdministration, set fields or delete entities inside tx blocks and check authors, mentions,
 * visibility groups, processor flags and jobs. A shared counter numbers the generated users so
 * that each call makes a login and email not used earlier in the same run. The last two tests
 * check the REST client cache and the VCS job processor on their own.
 */
package tests

import example.Demo
import jetbrains.charisma.persistent.MentionedInProviders
import jetbrains.youtrack.api.user.UserAdministration
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.integration.gap.vcs.PullRequest
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.job.XdDisableProjectVcsUserJob
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.integration.service.VcsJob
import jetbrains.youtrack.integration.service.misc.RestClientCache
import jetbrains.youtrack.integration.service.vcsJobProcessor
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.persistent.mention.allMentionedUsers
import jetbrains.youtrack.persistent.scheduledForRemoval
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicInteger

class MergeAndMentionsTest {
    private companion object {
        /**
         * Lives in the companion so all instances share one sequence, including the job test's
         * logins.
         */
        val users = AtomicInteger()
    }

    private fun newUser() = tx { users.incrementAndGet().let { n -> XdUser.new { login = "user$n"; email = "user$n@example.com" } } }

    /** A commit by [author] on the demo's first issue, its text mentioning [author]; and a pull request of [author] with one change. */
    private fun authored(demo: Demo, author: XdUser): Triple<XdVcsChange, XdPullRequest, XdPullRequestChange> {
        // Both values are read in one tx because the commit text below needs them as plain
        // strings.
        val (id, login) = tx { demo.issues[0].idReadable to author.login }
        // The email follows newUser's pattern, so the author resolves to the same user. For
        // "user3" this pulls version "v-user3" with text ending "thanks @user3", which makes the
        // author also the mentioned user.
        demo.pull(commit("v-$login", "$login@example.com", "$id fix, thanks @$login"))
        return tx {
            // The pull request id is derived from the login, so each user gets a distinct "pr-"
            // id.
            val pr = XdPullRequest.new { this.id = "pr-$login"; title = "PR"; processor = demo.processor; issue = demo.issues[0]; user = author }
            val change = XdPullRequestChange.new { this.author = author; state = XdPullRequestState.OPEN }
            pr.changes.add(change)
            // The demo is fresh and pulled once, so the issue's first change is the commit made
            // just above.
            Triple(demo.issues[0].vcsChanges.first(), pr, change)
        }
    }

    @Test
    fun `merging users re-authors changes, pull requests and their changes and moves mentions to the remaining user`() {
        val demo = Plugin.newDemo()
        val (from, into) = newUser() to newUser()
        val (change, pr, prChange) = authored(demo, from)
        // Checked before the merge, so the later check shows the mention moved from one user to
        // the other.
        tx { assertEquals(listOf(from), change.mentionedUsers.toList()) }
        UserAdministration.mergeUsers(from, into)
        tx {
            // The change's user, the pull request's user and the pull request change's author are
            // all expected to move.
            assertEquals(listOf(into, into, into), listOf(change.user, pr.user, prChange.author))
            assertEquals(listOf(into), change.mentionedUsers.toList())
            assertTrue(from.isRemoved)
        }
    }

    @Test
    fun `deleting a user gives what they authored to the deleted-user placeholder and their mentions to the successor`() {
        val demo = Plugin.newDemo()
        val (deleted, successor) = newUser() to newUser()
        val (change, pr, prChange) = authored(demo, deleted)
        UserAdministration.deleteUser(deleted, successor)
        tx {
            // Authorship goes to the shared deleted-user placeholder, while the mention goes to
            // the named successor.
            val placeholder = XdDeletedUser.get()
            assertEquals(listOf(placeholder, placeholder, placeholder), listOf(change.user, pr.user, prChange.author))
            assertEquals(listOf(successor), change.mentionedUsers.toList())
        }
    }

    @Test
    fun `merging a group moves processors' visibility to the other group, deleting one drops it, a used group has usages`() {
        val demo = Plugin.newDemo()
        // Group names include the project's short name. Only the first group is made visible for
        // the processor, which is why only it has usages.
        val (a, b, c) = tx { List(3) { n -> XdUserGroup.new { name = "${demo.project.shortName} group $n" } }.also { demo.processor.visibleForGroups.add(it[0]) } }
        assertTrue(tx { UserAdministration.groupHasUsages(a) })
        assertFalse(tx { UserAdministration.groupHasUsages(b) })
        // Merging a into b replaces a with b in the processor's visible groups.
        UserAdministration.mergeGroups(a, b)
        tx { assertEquals(listOf(b), demo.processor.visibleForGroups.toList()) }
        // Deleting b with c given empties the list instead of moving visibility to c.
        UserAdministration.deleteGroup(b, c)
        tx { assertEquals(emptyList<XdUserGroup>(), demo.processor.visibleForGroups.toList()) }
    }

    @Test
    fun `a VCS item's text links the issues, users and articles it mentions, recomputed when the text changes`() {
        val demo = Plugin.newDemo()
        val (id, other, article) = tx {
            val article = XdArticle.new { project = demo.project; numberInProject = 1; summary = "Setup" }
            Triple(demo.issues[0].idReadable, demo.issues[1], article)
        }
        // One message names the issue, the article and "@mary", followed by an email in
        // parentheses. The checks expect one linked issue, one user and one article.
        demo.pull(commit("m1", "john@example.com", "$id fix, see ${tx { article.idReadable }}; thanks @mary (mary@example.com)"))
        val change = tx { demo.issues[0].vcsChanges.first() }
        tx {
            assertEquals(listOf(demo.issues[0]), change.mentionedIssues.toList())
            assertEquals(listOf("mary"), change.mentionedUsers.toList().map { it.login })
            assertEquals(listOf(article), change.mentionedArticles.toList())
        }
        // Changing the text alone must replace all three mention lists, so the article link is
        // dropped.
        tx { change.text = "now ${other.idReadable} by @john" }
        tx {
            assertEquals(listOf(other), change.mentionedIssues.toList())
            assertEquals(listOf("john"), change.mentionedUsers.toList().map { it.login })
            assertEquals(emptyList<XdArticle>(), change.mentionedArticles.toList())
        }
    }

    @Test
    fun `the mentioned-in provider lists the changes and pull requests that mention an issue or an article`() {
        val demo = Plugin.newDemo()
        val (id, target, article) = tx {
            Triple(demo.issues[0].idReadable, demo.issues[1], XdArticle.new { project = demo.project; numberInProject = 1; summary = "Setup" })
        }
        // The commit names issues 0 and 1 and the article, so it is attached to both issues and
        // mentions the target.
        demo.pull(commit("n1", "john@example.com", "$id see ${tx { target.idReadable }} and ${tx { article.idReadable }}"))
        tx {
            // The pull request sits on issue 2 and mentions the target only in its text. Its
            // change has an author name and no user.
            val pr = XdPullRequest.new { this.id = "n2"; title = "PR"; processor = demo.processor; issue = demo.issues[2]; text = "like ${target.idReadable}" }
            pr.changes.add(XdPullRequestChange.new { authorName = "ann"; state = XdPullRequestState.OPEN })
        }
        tx {
            // The target is mentioned both by a change and by a pull request, so both entity
            // classes must appear.
            val mentions = MentionedInProviders.of(target)
            assertEquals(setOf(VcsChange::class.java, PullRequest::class.java), mentions.map { it.entity.javaClass }.toSet())
            // the commit names both issues, so it is attached to both
            assertEquals(demo.issues.map { it.entity }.toSet(), mentions.map { it.issue.entity }.toSet())
            // Only the commit names the article.
            assertEquals(setOf(VcsChange::class.java), MentionedInProviders.of(article).map { it.entity.javaClass }.toSet())
        }
    }

    @Test
    fun `moving a change to another issue or removing it re-denormalizes the issues' mentions`() {
        val demo = Plugin.newDemo()
        demo.pull(commit("d1", "john@example.com", "${tx { demo.issues[0].idReadable }} fix, thanks @mary"))
        val change = tx { demo.issues[0].vcsChanges.first() }
        // Moving the change must take mary out of issue 0's mentions and add her to issue 1's.
        tx { change.issue = demo.issues[1] }
        tx {
            assertEquals(emptyList<XdUser>(), demo.issues[0].allMentionedUsers.toList())
            assertEquals(listOf("mary"), demo.issues[1].allMentionedUsers.toList().map { it.login })
        }
        // Deleting the change must clear the mentions it gave issue 1.
        tx { change.delete() }
        tx { assertEquals(emptyList<XdUser>(), demo.issues[1].allMentionedUsers.toList()) }
    }

    @Test
    fun `archiving a project disables through a job the processors whose main project it is, unless it is being removed`() {
        val demo = Plugin.newDemo()
        val related = Plugin.newDemo()
        val removed = Plugin.newDemo()
        // The related demo's processor only lists the archived project as related, so it stays
        // enabled.
        tx { related.processor.relatedProjects.add(demo.project) }
        tx { demo.project.archived = true }
        // Removal is flagged in the same tx before archiving, so no disabling job is made for that
        // project.
        tx { removed.project.scheduledForRemoval = true; removed.project.archived = true }
        tx {
            assertEquals(listOf(false, true, true), listOf(demo, related, removed).map { it.processor.enabled })
            // Jobs are filtered to these two projects, so jobs left by other tests do not affect
            // the count.
            assertEquals(listOf(demo.project), XdDisableProjectVcsUserJob.all().toList().map { it.project }.filter { it in listOf(demo.project, removed.project) })
        }
    }

    @Test
    fun `deleting a pull request deletes its changes`() {
        val demo = Plugin.newDemo()
        val (_, pr, prChange) = authored(demo, newUser())
        // Deleting the pull request must also remove the change it holds.
        tx { pr.delete() }
        tx { assertTrue(pr.isRemoved && prChange.isRemoved) }
    }

    @Test
    fun `the REST client cache keeps a client per server until its SSL key changes, a trust-store change clears it`() {
        val demo = Plugin.newDemo()
        val cache = Plugin.context.getBean(RestClientCache::class.java)
        val storage = tx { XdTrustStorage.new() }
        // Each factory call makes a new object, so getting the same instance back shows the cached
        // client was reused.
        val first = tx { cache.get(demo.server) { Any() } }
        assertSame(first, tx { cache.get(demo.server) { Any() } })
        // A new SSL key on the server must make the next get build a new client.
        tx { demo.server.sslKey = XdStorageEntry.new { name = "key" } }
        val second = tx { cache.get(demo.server) { Any() } }
        assertNotSame(first, second)
        // Adding an entry to any trust storage must clear the cache.
        tx { storage.entries.add(XdStorageEntry.new { name = "ca" }) }
        assertNotSame(second, tx { cache.get(demo.server) { Any() } })
    }

    @Test
    fun `the VCS job processor runs a job on its pool, in a transaction when asked`() {
        val login = "job-user-${users.incrementAndGet()}"
        // get() blocks until the queued job finishes, so the user exists before the check.
        vcsJobProcessor.queue(VcsJob("create $login", transactional = true) { XdUser.new { this.login = login } }).get()
        // isNew is false only after the job's own transaction has saved the user.
        tx { assertFalse(XdUser.findByLogin(login)!!.isNew) }
    }
}
