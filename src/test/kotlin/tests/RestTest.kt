/*
 * Calls the plugin's REST resources in process. Persistent entities are wrapped by
 * XodusDatabase.wrap, calls run as a chosen user through principalManager, and results are checked
 * both as REST maps and as entities inside tx. The tests cover processors (listing, creating,
 * updating, related projects, visibility, deletion through their server), progress, server and
 * trigger-settings permissions, vcsIntegrationSettings, and attaching, detaching and moving
 * VcsChanges on issues, plus how changes and pull requests read back.
 */
package tests

import example.*
import jetbrains.charisma.persistent.*
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.plugin.*
import jetbrains.gap.resource.*
import jetbrains.gap.resource.components.impl.entity.*
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.issue.*
import jetbrains.youtrack.core.persistent.user.*
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.*
import jetbrains.youtrack.integration.gap.vcs.*
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import jetbrains.youtrack.integration.persistence.job.XdDeleteVcsChangesProcessorJob
import jetbrains.youtrack.integration.persistence.vcs.*
import jetbrains.youtrack.integration.service.*
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.*

class RestTest {
    // The !! fails the test at once if no user "john" exists.
    private val john get() = tx { XdUser.findByLogin("john")!! }
    // root is created as an admin on first use and found again on later reads.
    private val root get() = tx { XdUser.findByLogin("root") ?: XdUser.new { login = "root"; isAdmin = true } }

    private fun user(vararg projects: XdProject) = tx {
        // nanoTime keeps logins unique. The user joins the first team group of each given project,
        // so with no projects the user belongs to no team.
        XdUser.new { login = "u${System.nanoTime()}" }.also { u -> projects.forEach { it.team.first().users.add(u) } }
    }

    // The finally block logs the user out even when the block throws, so later code does not run
    // as this user.
    private fun <T> asUser(user: XdUser, block: () -> T): T =
        try { principalManager.setLoggedInUser(user); block() } finally { principalManager.setLoggedInUser(null) }

    private inline fun <reified T> XdEntity.rest(): T = XodusDatabase.wrap(T::class.java, entity)
    private val XdEntity.id get() = entity.toIdString()
    private fun ids(list: Any?) = (list as List<*>).map { (it as Map<*, *>)["id"] }
    private fun Demo.processors() = pluginResource<ChangesProcessor>(project.rest<Project>(), "demoProcessors")
    private fun Demo.changes(i: Int) = pluginResource<VcsChange>(issues[i].rest<Issue>(), "vcsChanges")
    // Adding an all-users group to the team lets users who are in no team read the project, which
    // later tests rely on.
    private fun Demo.readable() = tx { project.team.add(XdUserGroup.new { name = "All ${project.shortName}"; allUsersGroup = true }) }
    private val Demo.key get() = tx { issues[0].idReadable }
    private fun jc(version: String, message: String) = commit(version, "john@example.com", message)
    private fun Demo.ref() = payload<Project>(project.id)
    // Limiting visibility to the team's first group hides the processor from outside users. In the
    // visibility test the reader then sees none, while john still sees it.
    private fun Demo.hide() = tx { processor.visibleForGroups.add(project.team.first()) }
    // The payload has a null id and serves as the body for creates and updates.
    private fun processor(change: DemoChangesProcessorRest.() -> Unit) = payload<DemoChangesProcessorRest>(null, change)

    @Test
    fun `a project's processors are listed with related ones, created, updated and deleted`() {
        val (demo, other) = List(2) { Plugin.newDemo() }
        tx { other.processor.relatedProjects.add(demo.project) }
        val group = tx { demo.project.team.first() }
        asUser(john) {
            val res = demo.processors()
            // The other project's processor is listed as well, because it names this project as
            // related.
            assertEquals(setOf(demo.processor.id, other.processor.id), res.restGetAll().map { it.id }.toSet())
            val srv = payload<DemoVcsServerRest>(demo.server.id)
            // Without a project the create is rejected. The next call adds one and succeeds.
            assertThrows<BadRequestException> { res.restCreate(processor { set(ChangesProcessor::server, srv) }) }
            val created = res.restCreate(processor { set(ChangesProcessor::server, srv); project = demo.ref() })
            // A processor created through REST starts with skipLookupIssuesInBranchName = true.
            tx { created.xdEntity.run { assertEquals(listOf(demo.server, demo.project, true), listOf(server, project, skipLookupIssuesInBranchName)) } }
            res.restUpdate(created.id, processor {
                lookupIssuesInBranchName = true; addComments = true; enabled = true; visibleForGroups = listOf(payload<UserGroup>(group.id))
            })
            // lookupIssuesInBranchName = true is stored inverted, as skipLookupIssuesInBranchName
            // = false.
            tx { created.xdEntity.run { assertEquals(listOf(false, true, true, listOf(group)), listOf(skipLookupIssuesInBranchName, enabled, addComments, visibleForGroups.toList())) } }
            // Moving the processor to another project is forbidden, and the check after it shows
            // the project did not change.
            assertThrows<ForbiddenException> { res.restUpdate(created.id, processor { project = other.ref() }) }
            tx { assertEquals(demo.project, created.xdEntity.project) }
            res.restDelete(created.id)
            assertEquals(2, res.restGetAll().size)
        }
    }

    @Test
    fun `readers see the processors visible to them, settings updaters change them`() {
        val demo = Plugin.newDemo().apply { readable() }
        val reader = user()
        // A user in no team is forbidden from listing a fresh demo, because that project was never
        // made readable.
        assertThrows<ForbiddenException> { asUser(user()) { Plugin.newDemo().processors().restGetAll() } }
        asUser(reader) {
            val listed = demo.processors().restGetAll().single()
            // Of the three fields asked for, the reader gets only "enabled" besides "$type" and
            // "id".
            assertEquals(setOf("\$type", "id", "enabled"), tx { listed.toMap("enabled", "addComments", "visibleForGroups").keys })
            assertThrows<ForbiddenException> { demo.processors().restCreate(processor {}) }
        }
        demo.hide()
        asUser(reader) { assertEquals(0, demo.processors().restGetAll().size) }
        asUser(john) { assertEquals(1, demo.processors().restGetAll().size) }
    }

    @Test
    fun `related projects the user cannot update are not added or removed, hidden ones kept`() {
        val (demo, mine, visible, hidden) = List(4) { Plugin.newDemo() }
        visible.readable()
        // alice can update the demo and mine projects. hidden is related to the processor but
        // alice cannot see it.
        val alice = user(demo.project, mine.project)
        tx { demo.processor.relatedProjects.add(hidden.project) }
        fun related(d: Demo) = processor { relatedProjects = listOf(d.ref()) }
        asUser(alice) {
            val res = demo.processors()
            // visible is readable to alice but she cannot update it, so adding it as related is
            // forbidden.
            assertThrows<ForbiddenException> { res.restUpdate(demo.processor.id, related(visible)) }
            res.restUpdate(demo.processor.id, related(mine))
            // Setting the related projects to [mine] still keeps hidden, so the result is {mine,
            // hidden}.
            tx { assertEquals(setOf(mine.project, hidden.project), demo.processor.relatedProjects.toList().toSet()) }
            assertEquals(true, restRead(demo.processor.rest<DemoChangesProcessorRest>())["hasInvisibleRelatedProjects"])
            tx { demo.processor.relatedProjects.add(visible.project) }
            // Once visible is related, any update of the list would drop a project alice cannot
            // update, so it is forbidden.
            assertThrows<ForbiddenException> { res.restUpdate(demo.processor.id, related(mine)) }
        }
    }

    // Creates a pull request with id "9" on the first issue, holding the given number of OPEN
    // changes by "ghost".
    private fun pullRequest(demo: Demo, changes: Int) = tx {
        XdPullRequest.new {
            id = "9"; title = "Fix"; processor = demo.processor; issue = demo.issues[0]; userName = "ghost"
            repeat(changes) { this.changes.add(XdPullRequestChange.new { state = XdPullRequestState.OPEN; authorName = "ghost" }) }
        }
    }

    @Test
    fun `deleting a processor runs the job, changes lose it or go, its pull requests go`() {
        val demo = Plugin.newDemo()
        val id = demo.key
        // A second processor on the same server. It pulls after k1 is pushed but never after k2,
        // so k1 belongs to both processors and k2 only to the demo processor.
        val second = tx { DemoChangesProcessor.new { server = demo.server; project = demo.project; enabled = true } }
        demo.pull(jc("k1", "$id shared"))
        Plugin.demoService.pull(second)
        demo.pull(jc("k2", "$id own"))
        val pr = pullRequest(demo, 1)
        val jobs = tx { XdDeleteVcsChangesProcessorJob.all().size() }
        // The processor is deleted as a child of its server's changesProcessors, as root.
        asUser(root) { restDeleteChild(demo.server.rest<DemoVcsServerRest>(), DemoVcsServerRest::changesProcessors, demo.processor.id) }
        tx {
            assertTrue(demo.processor.isRemoved && pr.isRemoved)
            val change = demo.issues[0].vcsChanges.toList().single()
            // k2, which had only the deleted processor, is gone. k1 keeps just the second
            // processor, and that processor becomes its main one. Deletion also adds exactly one
            // job.
            assertEquals(listOf("k1", listOf(second), second), listOf(change.version, change.processors.toList(), change.processor))
            assertEquals(jobs + 1, XdDeleteVcsChangesProcessorJob.all().size())
        }
    }

    @Test
    fun `a sent progress starts a run unless one runs`() {
        val demo = Plugin.newDemo()
        // p1 is pushed without pulling, so only the run started by the update below can bring it
        // in.
        tx { Plugin.demoService.push(demo.server, listOf(jc("p1", "${demo.key} fix"))) }
        val run = processor { set(ChangesProcessor::progress, payload<ChangesProcessorProgress> { set(ChangesProcessorProgress::running, true) }) }
        val progress = demo.processor.rest<DemoChangesProcessorRest>().progress
        asUser(john) {
            demo.processors().restUpdate(demo.processor.id, run)
            // The commit is already attached when the update returns, so the run finished within
            // that call.
            tx { assertEquals(listOf("p1"), demo.issues[0].vcsChanges.toList().map { it.version }) }
            val idle = restRead(progress)
            assertEquals(false, idle["running"])
            assertTrue((idle["message"] as String).startsWith("Synchronized at"))
            // Marking a run as started makes progress read as running with the set message, and a
            // further start request then gets status 405.
            progressStateHolder.startRun(demo.processor)
            demo.processor.setProgressMessage("Fetching")
            assertEquals(listOf(true, "Fetching"), restRead(progress).let { listOf(it["running"], it["message"]) })
            assertEquals(405, assertThrows<WebApplicationException> { demo.processors().restUpdate(demo.processor.id, run) }.response.status)
        }
    }

    @Test
    fun `a server is read by project updaters, changed by admins only`() {
        val demo = Plugin.newDemo()
        val server = demo.server.rest<DemoVcsServerRest>()
        val url = payload<DemoVcsServerRest> { url = "https://moved.example.com" }
        asUser(john) {
            assertEquals(listOf(demo.processor.id), ids(restRead(server)["changesProcessors"]))
            assertThrows<ForbiddenException> { restUpdate(server, url) }
        }
        // A user in no team gets NotFound rather than Forbidden when reading the server.
        assertThrows<NotFoundException> { asUser(user()) { restRead(server) } }
        asUser(root) { restUpdate(server, url) }
        tx { assertEquals("https://moved.example.com", demo.server.url) }
    }

    @Test
    fun `vcsIntegrationSettings lists processors, tells whether an enabled one is visible`() {
        val demo = Plugin.newDemo().apply { readable() }
        val project = demo.project.rest<Project>()
        fun settings() = projectPlugin(project, "vcsIntegrationSettings")
        // For john the settings list the processor and report true, because the processor is
        // enabled and visible to him.
        asUser(john) { assertEquals(listOf(listOf(demo.processor.id), true), settings().let { listOf(ids(it["processors"]), it["hasVcsIntegrations"]) }) }
        demo.hide()
        // After hide, a user in no team gets false. After disabling, john gets false as well.
        asUser(user()) { assertEquals(false, settings()["hasVcsIntegrations"]) }
        tx { demo.processor.enabled = false }
        asUser(john) { assertEquals(false, settings()["hasVcsIntegrations"]) }
    }

    @Test
    fun `trigger settings take a valid cron expression from admins only`() {
        val settings = tx { XdBuildServerSettings.get() }.rest<TriggerSettings>()
        fun cron(expression: String) = payload<TriggerSettings> { cronExpression = expression }
        asUser(john) { assertThrows<ForbiddenException> { restUpdate(settings, cron("0 0/5 * * * ?")) } }
        asUser(root) {
            restUpdate(settings, cron("0 0/5 * * * ?"))
            // An invalid expression throws LogicException, and the check at the end shows the
            // earlier valid value stays.
            assertThrows<LogicException> { restUpdate(settings, cron("every minute")) }
        }
        tx { assertEquals("0 0/5 * * * ?", XdBuildServerSettings.get().cronExpression) }
    }

    // The version is optional and the issue is set only when moving a change from another issue.
    private fun change(state: Byte, version: String? = null, from: XdIssue? = null) = payload<VcsChange> {
        version?.let { this.version = it }; this.state = state; from?.let { issue = payload<Issue>(it.id) }
    }

    @Test
    fun `an issue vcsChanges attach by version, detach, re-attach, delete, move`() {
        val demo = Plugin.newDemo()
        demo.pull(jc("auto1", "${demo.key} fix"))
        tx { Plugin.demoService.push(demo.server, listOf(commit("abcdef123", "mary@example.com", "later"))) }
        val res = demo.changes(0)
        asUser(john) {
            val manual = res.restCreate(change(1, "abcdef123"))
            // The manual attach gets state 1, and its user is resolved as "mary" from the commit's
            // email.
            tx { assertEquals(listOf(1.toByte(), "mary"), listOf(manual.xdEntity.state, manual.xdEntity.user?.login)) }
            // "abcdef1" is only a prefix of the pushed version, and the request is rejected.
            assertThrows<BadRequestException> { res.restCreate(change(1, "abcdef1")) }
            assertEquals("Could not find change with version fedcba987", assertThrows<NotFoundException> { res.restCreate(change(1, "fedcba987")) }.message)
            val auto = res.restGetAll().single { it.version == "auto1" }
            // State 0 is rejected for the automatic change, while DETACHED and DEFAULT are
            // accepted and 5 fails at field level.
            assertThrows<BadRequestException> { res.restUpdate(auto.id, change(0)) }
            for (state in listOf(XdVcsChange.DETACHED, XdVcsChange.DEFAULT)) {
                res.restUpdate(auto.id, change(state))
                tx { assertEquals(state, auto.xdEntity.state) }
            }
            assertThrows<FieldException> { res.restUpdate(auto.id, change(5)) }
            // The automatic change cannot be deleted, but the manual one can.
            assertThrows<BadRequestException> { res.restDelete(auto.id) }
            res.restDelete(manual.id)
            assertEquals(listOf("auto1"), res.restGetAll().map { it.version })
            // A move fails when the version is not attached to the source issue.
            assertThrows<BadRequestException> { demo.changes(1).restCreate(change(1, "other1", demo.issues[0])) }
            val moved = demo.changes(1).restCreate(change(1, "auto1", demo.issues[0])).xdEntity
            // After the move, the original keeps state 2, and the new change on the second issue
            // has state 1 and the demo processor.
            tx { assertEquals(listOf(2.toByte(), demo.issues[1], 1.toByte(), listOf(demo.processor)), listOf(auto.xdEntity.state, moved.issue, moved.state, moved.processors.toList())) }
        }
        demo.readable()
        // Even once the project is readable, a user in no team cannot attach changes.
        asUser(user()) { assertThrows<ForbiddenException> { res.restCreate(change(1, "abcdef123")) } }
    }

    @Test
    fun `changes and pull requests as read`() {
        val demo = Plugin.newDemo()
        val id = demo.key
        // r1 by john holds a "#id Fixed frobnicate" command, and r2 comes from an email that maps
        // to no user.
        demo.pull(jc("r1", "#$id Fixed frobnicate"), commit("r2", "ghost@example.com", "$id ghost"))
        val pr = pullRequest(demo, 2)
        asUser(john) {
            val (r1, r2) = demo.changes(0).restGetAll().sortedBy { it.version }
            tx {
                val m1 = r1.toMap("author", "urls", "processors")
                assertEquals(listOf(john.id, listOf("${demo.server.url}/commit/r1"), listOf(demo.processor.id)), listOf((m1["author"] as Map<*, *>)["id"], m1["urls"], ids(m1["processors"])))
                val command = r1.commands.single { it.hasError }.toMap()
                // The failed command's start and end offsets cover "frobnicate" in the commit
                // text.
                assertEquals("frobnicate", "#$id Fixed frobnicate".substring(command["start"] as Int, command["end"] as Int))
                val author = r2.toMap("author")["author"] as Map<*, *>
                // The unresolved author reads as VcsUnresolvedUser with an id ending in ".ghost".
                assertTrue(author["\$type"] == "VcsUnresolvedUser" && (author["id"] as String).endsWith(".ghost"))
                assertEquals("${demo.server.url}/pull/9", pr.rest<PullRequest>().toMap("url")["url"])
                // Of the pull request's two changes, the first reads reopened = false and the
                // second true.
                assertEquals(listOf(false, true), pr.changes.toList().map { it.rest<PullRequestChange>().reopened })
            }
        }
    }
}
