/*
 * Checks the plugin's start-up data migrations. Each test first writes data in an old shape, often
 * through stored, so that no flush logic reacts to it. It then deletes the applied records of the
 * migrations under test and reruns every host refactoring. Finally it asserts the migrated state.
 * The change helper makes a VcsChange on the first issue with fetched = 5000, and that value is
 * what the date migrations fall back to.
 */
package tests

import example.Demo
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.mentionedInVcsChanges
import jetbrains.youtrack.integration.persistence.upsource.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.persistence.upsource.XdUpsourceServer
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestChange
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.integration.refactoring.*
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.pluginRefactorings
import jetbrains.youtrack.spring.runtime.YouTrackHost
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.reflect.KClass

class RefactoringTest {
    /** Writes data as the store already holds it: old data that no flush (constraints, listeners) sees. */
    private fun stored(block: () -> Unit) = tx { TransientStoreSession.current.untracked(block) }

    /** Runs the host's start-up refactorings on a store that has no record of [refactorings] yet, as an old one. */
    private fun migrate(vararg refactorings: KClass<out XdRefactoring>) {
        // Deleting only the XdAppliedRefactoring rows named after these classes makes the next run
        // treat just these refactorings as unapplied. Every other refactoring stays recorded.
        tx { refactorings.forEach { r -> XdAppliedRefactoring.filter { it.name eq r.java.name }.toList().forEach { it.delete() } } }
        // This runs the whole registered set, not only the refactorings passed in. The recorded
        // ones are skipped, as the first test shows.
        YouTrackHost.runRefactorings(Plugin.context)
    }

    /**
     * The change is created in one transaction. In a second transaction it gets fetched = 5000 and
     * then init runs, so init can overwrite fetched, date or processor.
     */
    private fun Demo.change(version: String, init: XdVcsChange.() -> Unit = {}) =
        tx { XdVcsChange.new { issue = issues[0]; processor = this@change.processor; this.version = version } }
            .also { tx { it.fetched = 5_000L; it.init() } }

    @Test
    fun `start-up applies every registered refactoring, and a second run applies none again`() {
        // Directly after plugin start every plugin refactoring is already recorded as applied, so
        // a fresh store has nothing left to migrate.
        tx { assertTrue(pluginRefactorings(Plugin.context).all { it.isApplied() }) }
        val demo = Plugin.newDemo()
        // This change is written before the migration is unrecorded, so it gets converted:
        // 1_600_000_000 × 1000 = 1_600_000_000_000.
        val first = demo.change("s1") { date = DateTime(1_600_000_000L) }
        migrate(RefactoringFixDatesInSeconds::class)
        // This change is written after the migration ran again and was re-recorded, so the plain
        // second run below leaves its seconds value unchanged.
        val second = demo.change("s2") { date = DateTime(1_600_000_000L) }
        YouTrackHost.runRefactorings(Plugin.context)
        tx {
            assertEquals(1_600_000_000_000L, first.date.millis)
            assertEquals(1_600_000_000L, second.date.millis)
        }
    }

    @Test
    fun `dates stored in seconds become millis, a zero date takes the fetch time`() {
        val demo = Plugin.newDemo()
        // Three cases: a value in seconds gets multiplied by 1000, a zero date takes the change's
        // fetched value of 5000, and a value already in millis stays as it is.
        val seconds = demo.change("f1") { date = DateTime(1_600_000_000L) }
        val zero = demo.change("f2") { date = DateTime(0L) }
        val millis = demo.change("f3") { date = DateTime(1_600_000_000_000L) }
        migrate(RefactoringFixDatesInSeconds::class)
        tx {
            assertEquals(1_600_000_000_000L, seconds.date.millis)
            assertEquals(5_000L, zero.date.millis)
            assertEquals(1_600_000_000_000L, millis.date.millis)
        }
    }

    @Test
    fun `changes get their issue's back-link`() {
        val demo = Plugin.newDemo()
        val change = demo.change("b1")
        // Only the link from the issue to the change is removed, at store level, so the change
        // still points at its issue and the migration must rebuild the back-link.
        stored { demo.issues[0].entity.deleteLink("vcsChanges", change.entity) }
        migrate(RefactoringMakeVcsChangesBidirectional::class)
        tx { assertEquals(listOf(change), demo.issues[0].vcsChanges.toList()) }
    }

    @Test
    fun `the mentions of a VCS item are computed from its text`() {
        val demo = Plugin.newDemo()
        val change = demo.change("m1")
        val id = tx { demo.issues[1].idReadable }
        // The comment blob is written raw, so no mention is computed when it is saved. The
        // migration must find the issue ID and @mary in the text itself.
        stored { change.entity.setBlobString("comment", "Fixes $id, thanks @mary") }
        migrate(RefactoringProcessVCSEntityMentions::class)
        tx {
            assertEquals(listOf(demo.issues[1]), change.mentionedIssues.toList())
            assertEquals(listOf(XdUser.findByLogin("mary")), change.mentionedUsers.toList())
        }
    }

    @Test
    fun `mentioned issues and articles get their back-links`() {
        val demo = Plugin.newDemo()
        val change = demo.change("a1")
        val article = tx { XdArticle.new { project = demo.project; numberInProject = 1; summary = "Setup" } }
        // Links are added only from the change side. The migration has to add the reverse
        // mentionedInVcsChanges on both the issue and the article.
        stored {
            change.entity.addLink("mentionedIssues", demo.issues[2].entity)
            change.entity.addLink("mentionedArticles", article.entity)
        }
        migrate(RefactoringBidirectionalArticleMentions::class)
        tx {
            assertEquals(listOf(change), demo.issues[2].mentionedInVcsChanges.toList())
            assertEquals(listOf(change), article.mentionedInVcsChanges.toList())
        }
    }

    @Test
    fun `null dates of changes and pull requests are filled`() {
        val demo = Plugin.newDemo()
        val change = demo.change("n1")
        val request = tx {
            XdPullRequest.new { id = "pr-n"; title = "PR"; processor = demo.processor; issue = demo.issues[0] }.also {
                it.changes.add(XdPullRequestChange.new { state = XdPullRequestState.OPEN; authorName = "john" })
            }
        }
        val id = tx { demo.issues[1].idReadable }
        // Both date properties are removed. The request was created without fetched, and its
        // comment names the second issue, so the mentions migration has text to parse.
        stored {
            change.entity.deleteProperty("date")
            request.entity.deleteProperty("date")
            request.entity.setBlobString("comment", "Fixes $id")
        }
        // The time is taken before the migration so that the fetched value the migration sets can
        // be checked as not earlier than it.
        val before = System.currentTimeMillis()
        migrate(RefactoringProcessVCSEntityMentions::class, RefactoringReplaceNullsInVcsChangeDate::class)
        tx {
            // The change's missing date is filled from its fetched value of 5000. The request gets
            // a fetched value at migration time and uses it as its date.
            assertEquals(5_000L, change.date.millis)
            assertTrue(request.fetched!! >= before)
            assertEquals(listOf(request.fetched, listOf(demo.issues[1])), listOf(request.date.millis, request.mentionedIssues.toList()))
        }
    }

    @Test
    fun `a pull-request change's old created time becomes its fetch time, and fills its zero date`() {
        val demo = Plugin.newDemo()
        val prChange = tx {
            val c = XdPullRequestChange.new { state = XdPullRequestState.OPEN; authorName = "john" }
            XdPullRequest.new { id = "pr-r"; title = "PR"; processor = demo.processor; issue = demo.issues[0]; fetched = 1L }.changes.add(c)
            c
        }.also { tx { it.date = 0L; it.entity.setProperty("created", 7_000L) } }
        migrate(RefactoringRenameLinkInPullRequestChanges::class, RefactoringReplaceNullsInVcsChangeDate::class)
        tx {
            assertEquals(7_000L, prChange.fetched)
            assertEquals(7_000L, prChange.date)
            assertNull(prChange.entity.getProperty("created"))
        }
    }

    @Test
    fun `upsource processors leave changes (a change left with none goes), then they, servers and old reason codes go`() {
        val demo = Plugin.newDemo()
        val upsource = tx {
            val server = XdUpsourceServer.new("https://upsource.example.com", "svc")
            XdUpsourceChangesProcessor.new { this.server = server; project = demo.project; upsourceHubResourceKey = "key" }
        }
        // This change is created with the demo processor and then switched to the Upsource one.
        // After migration the demo processor is its processor again and its only one.
        val shared = demo.change("u1") { processor = upsource }
        val only = tx {
            // This change is made with only the Upsource processor, so the cleanup removes it. The
            // extra UpsourceTriggerSettings entity checks that that type is removed too.
            XdVcsChange.new { issue = demo.issues[0]; processor = upsource; version = "u2" }.also {
                TransientStoreSession.current.newEntity("UpsourceTriggerSettings")
            }
        }
        // old reason rows: (code, processorType); old changes: the codes in userNotFoundReason / hubUserNotFoundReason
        val type = tx { demo.processor.entity.type }
        stored {
            XdNoUserReason.SIMPLE_USER_NOT_FOUND.entity.run { setProperty("code", 7.toByte()); setProperty("processorType", type) }
            XdNoUserReason.UPSOURCE_NO_USER.entity.run { setProperty("code", 2.toByte()); setProperty("processorType", "UpsourceChangesProcessor") }
        }
        val old = demo.change("u3")
        // The old change holds raw codes that match the rows written above: 7 must resolve to
        // SIMPLE_USER_NOT_FOUND and 2 to UPSOURCE_NO_USER.
        stored { old.entity.setProperty("userNotFoundReason", 7.toByte()); old.entity.setProperty("hubUserNotFoundReason", 2.toByte()) }
        migrate(RefactoringMigrateReasonsPersistentEnums::class, RefactoringCleanUpUpsourcePersistence::class)
        tx {
            assertEquals(listOf(demo.processor), shared.processors.toList())
            assertEquals(demo.processor, shared.processor)
            assertTrue(only.isRemoved)
            // The sum is zero only when no Upsource processors and no Upsource servers remain.
            assertEquals(0, XdUpsourceChangesProcessor.toList().size + XdUpsourceServer.toList().size)
            assertFalse(TransientStoreSession.current.allOfType("UpsourceTriggerSettings").any())
            assertEquals(XdNoUserReason.SIMPLE_USER_NOT_FOUND, old.noUserReason)
            assertEquals(XdNoUserReason.UPSOURCE_NO_USER, old.noHubUserReason)
            assertNull(old.entity.getProperty("userNotFoundReason"))
            // After migration no reason row keeps the old code property.
            assertTrue(XdNoUserReason.toList().none { it.entity.getProperty("code") != null })
        }
    }
}
