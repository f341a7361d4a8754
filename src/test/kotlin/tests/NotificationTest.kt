/*
 * Tests which notifications VCS and build-server processing sends, to whom, and with what data,
 * plus the notification filters tied to build-server event markers. Commits go in through
 * demo.pull, or straight through vcsChangesService.processChanges, and sent reads the notification
 * outbox, keeping only notifications about the demo's own issues so each test sees only its own.
 * switch sets a user's isCCCNotificationsEnabled flag, which the opt-in test shows controls
 * delivery. TestTeamcityProcessor stands in for a build-server integration, so enabled cases and
 * previews can be compared with those of an ordinary VCS processor.
 */
package tests

import jetbrains.youtrack.persistent.profile
import example.Demo
import example.DemoChangeDTO
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.NotificationTrigger
import jetbrains.youtrack.api.notifications.SentNotification
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.event.buildServerChangeEventMarker
import jetbrains.youtrack.integration.event.buildServerTaxidermyEventMarker
import jetbrains.youtrack.integration.notifications.buildServerBadMappingCommand
import jetbrains.youtrack.integration.notifications.buildServerProcessIssuesFailure
import jetbrains.youtrack.integration.notifications.integrationConfigurationNotificationProperty
import jetbrains.youtrack.integration.notifications.fixInBuildNotificationsEnabled
import jetbrains.youtrack.integration.notifications.isCCCNotificationsEnabled
import jetbrains.youtrack.integration.notifications.mappingNotificationProperty
import jetbrains.youtrack.integration.notifications.vcsBadCommand
import jetbrains.youtrack.integration.notifications.vcsBadUser
import jetbrains.youtrack.integration.notifications.vcsChangeNotificationProperty
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A minimal TeamCity integration's processor: the build-server notifications are judged by the class name. */
class TestTeamcityProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    /**
     * The entity type is registered with TransientStoreContainer.
     */
    companion object : XdNaturalEntityType<TestTeamcityProcessor>("TestTeamcityProcessor", TransientStoreContainer)

    override fun correspondingSuperUser() = XdSuperUser.named("teamcity")
    override val logPrefix get() = "TeamCity: "
    /**
     * The reasons are TeamCity-specific, except for the committers-group case, which reuses the
     * generic VCS reason.
     */
    override val NO_USER_REASON get() = XdNoUserReason.TEAMCITY_NO_USER
    override val MULTI_USER_REASON get() = XdNoUserReason.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL
    override val NOT_COMMITER_USER_REASON get() = XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP
    override val NO_EMAIL_REASON get() = XdNoUserReason.TEAMCITY_NO_EMAIL_FOR_THAT_USER
}

class NotificationTest {
    /**
     * Issues are compared by entity id. A notification without an issue yields a null id, which is
     * never in the list, so it is dropped.
     */
    private fun sent(demo: Demo): List<SentNotification> = tx {
        val issues = demo.issues.map { it.entity.id }
        notificationService.outbox.filter { it.issue?.entity?.id in issues }
    }

    /**
     * The `!!` makes an unknown login fail the test at once.
     */
    private fun switch(login: String, on: Boolean) = tx { XdUser.findByLogin(login)!!.profile.isCCCNotificationsEnabled = on }

    @Test
    fun `a failed command in a commit notifies its committer with the change and the integration`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        switch("john", true)
        // The first commit's command succeeds, so only the failing one in n2 may produce the
        // single notification.
        demo.pull(commit("n1", "john@example.com", "#$id Fixed"), commit("n2", "john@example.com", "#$id Fixed frobnicate"))
        val notification = sent(demo).single()
        tx {
            assertEquals(vcsBadCommand, notification.case)
            assertEquals("john", notification.recipient.login)
            assertEquals(notification.recipient.entity, notification.data[recipientNotificationProperty])
            assertEquals(demo.processor.entity, notification.data[integrationConfigurationNotificationProperty])
            val change = notification.data[vcsChangeNotificationProperty]!!
            assertEquals("n2", change.version)
            assertEquals(demo.issues[0], change.issue)
            assertEquals(listOf("Unknown command: frobnicate"), change.commandExecutionInfos.filter { it.isError }.map { it.errorText })
            assertEquals("https://vcs.example.com/${demo.project.shortName.lowercase()}/commit/n2", change.changeUrl)
        }
    }

    @Test
    fun `for an unknown author the issue's first assignee is notified, else the project leader`() {
        val demo = Plugin.newDemo()
        val (first, second) = tx {
            // Assignees are added in order john then mary, so the first assignee is john. Issue 1
            // gets no assignee.
            demo.issues[0].assignees.add(XdUser.findByLogin("john")!!)
            demo.issues[0].assignees.add(XdUser.findByLogin("mary")!!)
            demo.issues[0].idReadable to demo.issues[1].idReadable
        }
        switch("john", true)
        switch("mary", true)
        // One commit by an unknown author runs commands on two issues, giving one notification per
        // issue.
        demo.pull(commit("u1", "nobody@example.com", "#$first Fixed\n#$second Fixed"))
        tx {
            val byIssue = sent(demo).associateBy { it.issue!!.idReadable }
            assertEquals(setOf(vcsBadUser), byIssue.values.map { it.case }.toSet())
            assertEquals("john", byIssue.getValue(first).recipient.login)
            // Issue 1 has no assignee added here, so its notice goes to the project leader, which
            // the assertion expects to be mary.
            assertEquals("mary", byIssue.getValue(second).recipient.login)
            // The change's noUserReason is exposed as readable text.
            assertEquals("No YouTrack user found for the GitLab committer", byIssue.getValue(first).data[vcsChangeNotificationProperty]!!.noUserReason)
        }
        val third = tx { demo.issues[2].idReadable }
        // A resolution with no user, only the name "ghost" and a Hub reason, passed straight to
        // processChanges without pull.
        val hubOnly = UserResolution(null, "ghost", noHubUserReason = XdNoUserReason.HUB_NULL_USER)
        tx { vcsChangesService.processChanges(demo.processor, sequenceOf(DemoChangeDTO(demo.processor, hubOnly, commit("u2", "ghost", "#$third Fixed"), 1))) }
        // Issue 2 has no assignees, so this notice also goes to the leader.
        tx { assertEquals("mary", sent(demo).single { it.issue!!.idReadable == third }.recipient.login) }
    }

    @Test
    fun `only recipients whose profile enables it are notified`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        switch("john", false)
        // With the flag off, the failing command must send nothing.
        demo.pull(commit("s1", "john@example.com", "#$id frobnicate"))
        assertEquals(emptyList<SentNotification>(), sent(demo))
        switch("john", true)
        demo.pull(commit("s2", "john@example.com", "#$id frobnicate"))
        // Only s2 is listed, so the earlier failure is not delivered late when the flag is turned
        // on.
        assertEquals(listOf("s2"), sent(demo).map { tx { it.data[vcsChangeNotificationProperty]!!.version } })
    }

    @Test
    fun `build-server cases are enabled for projects with a TeamCity or Jenkins processor, VCS cases for other processors`() {
        val demo = Plugin.newDemo()
        val ci = Plugin.newDemo()
        val buildCases = listOf(buildServerBadMappingCommand, buildServerProcessIssuesFailure)
        tx {
            // The demo's default processor is replaced, so the CI project has only the
            // build-server processor.
            ci.processor.delete()
            TestTeamcityProcessor.new { server = ci.server; project = ci.project; enabled = true }
        }
        tx {
            val vcsEnabled = notificationService.enabledCases(demo.project)
            // An ordinary VCS processor enables both VCS cases and none of the build-server cases.
            assertTrue(vcsEnabled.containsAll(listOf(vcsBadCommand, vcsBadUser)) && vcsEnabled.none { it in buildCases })
            val ciEnabled = notificationService.enabledCases(ci.project)
            assertTrue(ciEnabled.containsAll(buildCases) && vcsBadCommand !in ciEnabled)
            // Both build-server cases hang under the "misc" parent.
            assertEquals(setOf("misc"), buildCases.map { it.parent!!.id }.toSet())
        }
        tx {
            val issue = ci.issues[0]
            // Preview assembles sample data for a case, here for the project leader on the CI
            // project's issue.
            val data = notificationService.preview(buildServerBadMappingCommand, ci.project.leader, issue)
            assertEquals(ci.project, data[mappingNotificationProperty]!!.project)
            assertTrue(data[commandListNotificationProperty]!!.hasErrors())
            // The integration type is expected to name TeamCity or Jenkins.
            assertTrue(data[integrationConfigurationNotificationProperty]!!.type.let { "Teamcity" in it || "Jenkins" in it })
        }
    }

    @Test
    fun `a VCS case is previewed with the issue's first change, and refused for an issue without changes`() {
        val demo = Plugin.newDemo()
        val id = tx { demo.issues[0].idReadable }
        demo.pull(commit("p1", "john@example.com", "$id first"))
        tx {
            // The VCS preview takes the issue's first change. Issue 1 has none, so its preview
            // must throw with the message below.
            val data = notificationService.preview(vcsBadCommand, demo.project.leader, demo.issues[0])
            assertEquals(demo.issues[0].vcsChanges.first(), data[vcsChangeNotificationProperty]!!.vcsChange)
            val error = assertThrows<IllegalArgumentException> { notificationService.preview(vcsBadUser, demo.project.leader, demo.issues[1]) }
            assertEquals("Issue ${demo.issues[1].idReadable} has no VCS changes", error.message)
        }
    }

    /**
     * A stub event carrying only an optional marker, with the issue as target and container.
     * getCategory throws, so the checks below pass only if the filters never ask for it.
     */
    private fun event(issue: XdIssue, marker: Int?) = object : Event {
        override val marker = marker
        override fun getId() = 1L
        override fun getActivityId() = "1.0-0"
        override fun getTarget() = issue.entity
        override fun getContainer() = issue.entity
        override fun getTimestamp() = 0L
        override fun getAuthor() = issue.project.leader
        override fun getCategory() = throw UnsupportedOperationException()
    }

    @Test
    fun `events made under a build-server marker are hidden unless the recipient's profile shows fixes in builds`() {
        val demo = Plugin.newDemo()
        tx {
            val issue = demo.issues[0]
            val mary = demo.project.leader
            val subscription = NotificationReason(NotificationTrigger.SUBSCRIPTION)
            val built = event(issue, buildServerChangeEventMarker.id)
            // With the profile flag off, events under either build-server marker are rejected for
            // a subscription, while an event without a marker passes.
            mary.profile.fixInBuildNotificationsEnabled = false
            assertFalse(notificationService.accepts(built, mary, subscription))
            assertFalse(notificationService.accepts(event(issue, buildServerTaxidermyEventMarker.id), mary, subscription))
            assertTrue(notificationService.accepts(event(issue, null), mary, subscription))
            // Inside a thread the flag applies to subscriptions only, and a mention still gets
            // through.
            assertFalse(notificationService.acceptsInThread(built, mary, NotificationTrigger.SUBSCRIPTION))
            assertTrue(notificationService.acceptsInThread(built, mary, NotificationTrigger.MENTION))
            // Turning the flag on lets the build-server event through on both paths.
            mary.profile.fixInBuildNotificationsEnabled = true
            assertTrue(notificationService.accepts(built, mary, subscription))
            assertTrue(notificationService.acceptsInThread(built, mary, NotificationTrigger.SUBSCRIPTION))
        }
    }
}
