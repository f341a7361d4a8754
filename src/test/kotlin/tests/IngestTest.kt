/*
 * Tests how pulled commits become VCS changes. Each test builds a fresh demo with Plugin.newDemo,
 * feeds commits through demo.pull and then reads the stored changes, issue state, comments and
 * processor fields back inside tx blocks. Issue ids are read inside tx before pulling, and the
 * messages are built from those ids. The tests cover which issues a change is attached to, how its
 * #id commands run, how its author is resolved or why not, how a version shared by two processors
 * is kept once, and how a failing command is stored.
 */
package tests

import example.DemoChangesProcessor
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.integration.service.stateMessage
import jetbrains.youtrack.integration.service.vcs.AbstractVcsItemsService.Companion.extractIdFromBranchName
import jetbrains.youtrack.integration.service.vcs.AbstractVcsItemsService.Companion.extractIdFromCommit
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IngestTest {
    @Test
    fun `a pulled commit is attached to the issue it names, as its resolved author, and its command runs`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        // The counter is read before pulling and taken as 0 when absent, so the check after the
        // pull expects exactly one increment.
        val processed = statisticsService.serverEvents["ytsa_vcs.VcsChange.changeProcessed"] ?: 0
        // The first line names the issue. The "#id Fixed" line is a command, and the assertions
        // below expect the line after it to become an issue comment.
        demo.pull(commit("a".repeat(40), "john@example.com", "$id Fix login\n\n#$id Fixed\nRejects empty passwords."))
        tx {
            val issue = demo.issues[0]
            val change = issue.vcsChanges.first()
            assertEquals("a".repeat(40), change.version)
            assertEquals("john", change.user?.login)
            assertEquals(demo.processor, change.processor)
            // The "Fixed" state can only come from the command line of the message.
            assertEquals("Fixed", issue.state)
            assertTrue(change.getCommandExecutionInfos().none { it.isError })
            assertEquals(listOf("Rejects empty passwords."), XdIssueComment.filter { it.issue eq issue }.toList().map { it.text })
            // The `!!` makes a missing status message fail the test before the prefix check.
            assertTrue(demo.processor.stateMessage!!.startsWith("Synchronized at"))
            assertTrue(demo.server.lastFetchStart > 0)
        }
        assertEquals(processed + 1, statisticsService.serverEvents["ytsa_vcs.VcsChange.changeProcessed"])
        // Here "#id" carries no command word. The next check still expects its text as a comment,
        // listed after the first one.
        demo.pull(commit("f".repeat(40), "john@example.com", "$id tidy the form\n\n#$id\nNothing to change."))
        tx {
            assertEquals(listOf("Rejects empty passwords.", "Nothing to change."), XdIssueComment.filter { it.issue eq demo.issues[0] }.toList().map { it.text })
            assertTrue(demo.processor.stateMessage!!.startsWith("Synchronized at"))
        }
    }

    @Test
    fun `issue ids are read from the message, else from the branch unless the processor skips it`() {
        // Ids separated by a comma and followed by a colon are both picked up.
        assertEquals(setOf("DEMO-1", "DEMO-2"), extractIdFromCommit("DEMO-1, DEMO-2: fix"))
        // Per this assertion, an id glued to a prefix ("CR-DEMO-1") and one followed by a period
        // ("DEMO-3.") both yield nothing.
        assertEquals(emptySet<String>(), extractIdFromCommit("review CR-DEMO-1 and DEMO-3. done"))
        assertEquals(setOf("DEMO-2"), extractIdFromBranchName("feature/DEMO-2-export"))

        val demo = Plugin.newDemo()
        val id = tx { demo.issues[1].idReadable }
        // The message names no issue, so b1 can reach the issue only through the id in the branch
        // name.
        demo.pull(commit("b1", "john@example.com", "Export", branch = "feature/$id-export"))
        // With branch lookup switched off, b2 on the same branch finds no issue, so the check
        // below expects only b1.
        tx { demo.processor.skipLookupIssuesInBranchName = true }
        demo.pull(commit("b2", "john@example.com", "Export more", branch = "feature/$id-export"))
        tx { assertEquals(listOf("b1"), demo.issues[1].vcsChanges.toList().map { it.version }) }
    }

    @Test
    fun `a commit is attached to issues of the processor's project and related projects only, commands to its own`() {
        val demo = Plugin.newDemo()
        val other = Plugin.newDemo()
        val (own, foreign) = tx { demo.issues[0].idReadable to other.issues[0].idReadable }
        // The commit names only an issue of the unrelated project, so nothing may be attached to
        // it.
        demo.pull(commit("c1", "john@example.com", "#$foreign Fixed"))
        tx { assertEquals(0, other.issues[0].vcsChanges.size()) }
        tx { demo.processor.relatedProjects.add(other.project) }
        // Once the project is related, c2 is attached to the foreign issue as well. The asserts
        // expect its command to run only on the processor's own issue.
        demo.pull(commit("c2", "john@example.com", "#$foreign Fixed\n#$own Fixed"))
        tx {
            assertEquals(1, other.issues[0].vcsChanges.size())
            assertNull(other.issues[0].state)
            assertEquals("Fixed", demo.issues[0].state)
        }
    }

    @Test
    fun `a version already attached to the issue is updated, not duplicated`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        // A second processor on the same server and project, which the test pulls with after the
        // demo's own processor.
        val second = tx { DemoChangesProcessor.new { server = demo.server; project = demo.project; enabled = true } }
        val c = commit("d".repeat(40), "john@example.com", "$id shared")
        demo.pull(c)
        Plugin.demoService.pull(second)
        val change = tx {
            val changes = demo.issues[0].vcsChanges.toList()
            assertEquals(1, changes.size)
            // One change carrying both processors shows that the second pull reused the stored
            // version instead of making a copy.
            assertEquals(setOf(demo.processor, second), changes[0].processors.toList().toSet())
            changes[0]
        }
        // The processor can be reassigned in a later transaction, and the reassignment persists.
        tx { change.processor = second }
        tx { assertEquals(second, change.processor) }
    }

    @Test
    fun `an unknown, ambiguous or banned author gives the processor's reasons, Hub resolves a VCS user name`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        tx {
            // Two users share an email, so that author cannot be picked uniquely. In the other
            // pair the banned user is passed over for the active one.
            XdUser.new { login = "twin1"; email = "twin@example.com" }
            XdUser.new { login = "twin2"; email = "twin@example.com" }
            XdUser.new { login = "old"; email = "pair@example.com"; banned = true }
            XdUser.new { login = "new"; email = "pair@example.com" }
        }
        // The Hub resolver maps the VCS name "jsmith", which is not an email, to the login "john".
        Plugin.context.getBean(HubUuidResolver::class.java).vcsUserNames["jsmith"] = listOf("john")
        // Four authors in one pull: unknown, ambiguous, banned-or-active, and a name resolved only
        // through Hub.
        demo.pull(commit("e1", "nobody@example.com", "#$id Fixed"), commit("e2", "twin@example.com", "$id twin"),
            commit("e3", "pair@example.com", "$id pair"), commit("e4", "jsmith", "$id from Hub"))
        tx {
            val byVersion = demo.issues[0].vcsChanges.toList().associateBy { it.version }
            val unknown = byVersion.getValue("e1")
            assertNull(unknown.user)
            assertEquals(XdNoUserReason.GITLAB_NO_USER_FOUND_IN_YOUTRACK, unknown.noUserReason)
            assertEquals(XdNoUserReason.HUB_NULL_USER, unknown.noHubUserReason)
            // With no resolved user, the command is recorded as an error rather than run, so the
            // issue's state stays null.
            assertEquals(listOf("Could not resolve the YouTrack user"), unknown.getCommandExecutionInfos().map { it.errorText })
            assertNull(demo.issues[0].state)
            assertEquals(XdNoUserReason.GITLAB_USER_NOT_UNIQUE, byVersion.getValue("e2").noUserReason)
            assertEquals("new", byVersion.getValue("e3").user?.login)
            assertEquals("john", byVersion.getValue("e4").user?.login)
        }
    }

    @Test
    fun `a failing command is stored with its position and the comment is not added`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        // "frobnicate" is not a known command. The comment line after it must not be added once
        // the command fails.
        demo.pull(commit("f1", "john@example.com", "#$id Fixed frobnicate\ncomment"))
        tx {
            val infos = demo.issues[0].vcsChanges.first().getCommandExecutionInfos()
            val error = infos.single { it.isError }
            // start and end are offsets into the command line, so slicing that same line gives
            // back the failing word.
            assertEquals("frobnicate", "#$id Fixed frobnicate".substring(error.start, error.end))
            assertNull(demo.issues[0].state)
            assertEquals(0, XdIssueComment.filter { it.issue eq demo.issues[0] }.size())
        }
    }
}
