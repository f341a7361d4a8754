/*
 * Tests that workflow on-change rules and the workflow API see the commits and pull requests
 * attached to an issue. The `seen` helper registers a temporary rule with Workflows for the length
 * of a block. For each rule run that changes one property of one issue, it records the added,
 * removed and visible values. Each test then compares those triples with what it expects.
 * DemoPullRequests sends pull requests through AbstractVcsItemsService.triggerWorkflows, and
 * newPullRequest builds them on the demo's processor for the first issue.
 */
package tests

import example.Demo
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.workflow.WorkflowIssue
import jetbrains.youtrack.api.workflow.Workflows
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.*
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.vcs.AbstractVcsItemsService
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import jetbrains.youtrack.integration.workflow.*
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import jetbrains.youtrack.integration.workflow.pullRequests as wfPullRequests
import jetbrains.youtrack.integration.workflow.vcsChanges as wfVcsChanges

/** What on-change rules saw of [issue]'s property while [block] ran: (added, removed, visible), per rule run. */
fun seen(issue: XdIssue, property: String, block: () -> Unit): List<Triple<List<Any?>, List<Any?>, List<Any?>>> {
    val runs = mutableListOf<Triple<List<Any?>, List<Any?>, List<Any?>>>()
    // Changes to other issues or other properties are ignored, so an empty result means no rule
    // run saw this property of this issue change.
    val rule = { it: WorkflowIssue -> if (it.issue == issue && it.isChanged(property)) runs += Triple(it.added(property), it.removed(property), it[property]) }
    Workflows.add(rule)
    // The rule is removed in finally, so a failing block does not leave it registered to record
    // runs from later tests.
    try { block() } finally { Workflows.remove(rule) }
    return runs
}

/** An integration's pull-request service, which hands new pull requests to the workflows as integrations do. */
class DemoPullRequests : AbstractVcsItemsService(Plugin.context.getBean(VcsCommonService::class.java), Plugin.context.getBean(RuleEngine::class.java)) {
    /**
     * The pull request is passed as the only item of the first list, and the second list is empty.
     */
    fun opened(processor: XdVcsChangeProcessor, pr: XdPullRequest) = triggerWorkflows(processor, listOf(pr), emptyList())
}

/**
 * Each pull request starts with one OPEN state change by its author.
 */
fun Demo.newPullRequest(number: String, author: XdUser) = XdPullRequest.new {
    // Inside the new block, a bare `processor` would name the pull request's own property, so the
    // label selects the Demo's processor.
    id = number; title = "PR $number"; processor = this@newPullRequest.processor; issue = issues[0]; user = author
    // A bare `author` here resolves to the parameter, so `this.author` is needed to set the
    // change's property.
    changes.add(XdPullRequestChange.new { this.author = author; state = XdPullRequestState.OPEN })
}

class WorkflowTest {
    @Test
    fun `on-change rules see pulled commits added to issue vcsChanges`() {
        val demo = Plugin.newDemo()
        // The readable id becomes the commit message prefix, which is how the pulled commit is
        // expected to reach this issue.
        val id = tx { demo.issues[0].idReadable }
        val runs = seen(demo.issues[0], "vcsChanges") { demo.pull(commit("w1", "john@example.com", "$id Fix")) }
        val change = tx { demo.issues[0].vcsChanges.toList().single() }
        // The test expects exactly one run, in which the change is added, nothing is removed, and
        // the visible list holds only that change.
        assertEquals(listOf(Triple(listOf(change), emptyList<Any>(), listOf(change))), runs)
    }

    @Test
    fun `a detached commit is seen removed, and only changes the user may see are listed`() {
        val demo = Plugin.newDemo()
        val change = demo.pullOne()
        // The login includes the project short name, so each demo gets its own outsider user.
        val outsider = tx { XdUser.new { login = "wf-outsider-${demo.project.shortName}" } }
        val runs = seen(demo.issues[0], "vcsChanges") {
            asUser(outsider) { change.state = XdVcsChange.DETACHED; vcsChangesService.triggerWorkflow(change) }
        }
        // The detached change still shows up in the removed list, even though the outsider's
        // visible list is empty.
        assertEquals(listOf(Triple(emptyList<Any>(), listOf(change), emptyList<Any>())), runs)
        // Triggering a commit must not register a change of pullRequests.
        assertTrue(seen(demo.issues[0], "pullRequests") { asUser(outsider) { vcsChangesService.triggerWorkflow(change) } }.isEmpty())
    }

    @Test
    fun `pull requests handed in by an integration are seen added to issue pullRequests, if the user can see them`() {
        val demo = Plugin.newDemo()
        val (john, mary) = demo.user("john") to demo.user("mary")
        val service = DemoPullRequests()
        // The variable is lateinit because it is assigned inside the lambda and read afterwards.
        lateinit var pr: XdPullRequest
        val runs = seen(demo.issues[0], "pullRequests") { asUser(john) { pr = demo.newPullRequest("1", john); service.opened(demo.processor, pr) } }
        assertEquals(listOf(Triple(listOf(pr), emptyList<Any>(), listOf(pr))), runs)
        demo.onlyVisibleTo("john")
        val hidden = seen(demo.issues[0], "pullRequests") { asUser(mary) { service.opened(demo.processor, pr) } }
        // After visibility is limited to john, mary's run still reports the pull request as added,
        // but her visible list is empty.
        assertEquals(listOf(Triple(listOf(pr), emptyList<Any>(), emptyList<Any>())), hidden)
        // Handing in a pull request must not register a change of vcsChanges.
        assertTrue(seen(demo.issues[0], "vcsChanges") { asUser(john) { service.opened(demo.processor, pr) } }.isEmpty())
    }

    @Test
    fun `the workflow API gives an issue's commits and pull requests, their processors, URLs and visibility`() {
        val demo = Plugin.newDemo()
        // The version "abc" is what appears in the commit URL checked below.
        val change = demo.pullOne(version = "abc")
        val john = demo.user("john")
        val other = tx { XdUser.new { login = "api-outsider-${demo.project.shortName}" } }
        asUser(john) {
            val pr = demo.newPullRequest("2", john)
            assertEquals(listOf(change), demo.issues[0].wfVcsChanges.toList())
            assertEquals(listOf(pr), demo.issues[0].wfPullRequests.toList())
            assertEquals(listOf(change), demo.processor.wfVcsChanges.toList())
            assertEquals(listOf(pr), demo.processor.wfPullRequests.toList())
            assertEquals(listOf(demo.processor), demo.project.changesProcessors.toList())
            assertEquals(listOf(demo.processor), change.changesProcessors.toList())
            // The short name is lowercased, so a short name of "DEMO" gives a base ending in
            // "/demo/".
            val base = "https://vcs.example.com/${demo.project.shortName.lowercase()}/"
            assertEquals(base + "commit/abc", change.getUrl(demo.processor))
            assertEquals(base + "pull/2", pr.url)
            assertEquals(base + "log", demo.processor.url)
            // While only one state change exists, previousState is null; after a second change it
            // is expected to give OPEN.
            assertNull(pr.previousState)
            pr.changes.add(XdPullRequestChange.new { author = john; state = XdPullRequestState.OPEN })
            assertEquals(XdPullRequestState.OPEN, pr.previousState)
            assertTrue(change.isVisibleTo(john))
        }
        demo.onlyVisibleTo("john")
        // This check runs outside asUser, inside its own transaction.
        tx { assertFalse(change.isVisibleTo(other)) }
    }

    @Test
    fun `findChange finds a commit on the processors' VCS or attached elsewhere, prepared to attach, and none already attached`() {
        val demo = Plugin.newDemo()
        val attached = demo.pullOne(version = "f0")
        // The message "Unrelated" names no issue, so commit f1 exists on the server but is not
        // attached.
        tx { Plugin.demoService.push(demo.server, listOf(commit("f1", "john@example.com", "Unrelated"))) }
        asUser(demo.user("john")) {
            val issue = demo.issues[1]
            // The spaces around the version are expected to be trimmed before the lookup.
            val found = issue.findChange(" f1 ")!!
            assertEquals(Triple("f1", issue, 1.toByte()), Triple(found.version, found.issue, found.state))
            // Commit f0 is attached to the first issue, yet it is returned prepared to attach to
            // this issue instead.
            val moved = issue.findChange("f0")!!
            assertEquals(Triple("f0", issue, 1.toByte()), Triple(moved.version, moved.issue, moved.state))
            // The lookup gives null when the asking issue already holds the commit.
            assertNull(demo.issues[0].findChange(attached.version))
            assertNull(issue.findChange("missing"))
        }
    }
}
