/*
 * Tests that VCS activity reaches an issue's activity stream, and only for users allowed to see
 * the processor's changes. Helpers log a user in around a transaction, look users up, narrow a
 * processor's visibility to a new group holding one user, and pull one commit into an issue
 * through a branch named after the issue. Each test builds a fresh demo, acts on it, then reads
 * events through EventProducerImpl.activity as a chosen user and checks each event's category, the
 * item built from it, and who sees it. The logout after each test clears any login left behind by
 * a failed assertion.
 */
package tests

import example.Demo
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.event.gaprest.impl.SimpleValueActivityItem
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.integration.event.*
import jetbrains.youtrack.integration.gap.vcs.PullRequestChangeActivityItem
import jetbrains.youtrack.integration.gap.vcs.VcsChangeActivityItem
import jetbrains.youtrack.integration.persistence.vcs.*
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import kotlinx.dnq.query.first
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Runs [block] as [user], as a request of that user would. */
fun <T> asUser(user: XdUser, block: () -> T): T {
    // The login is set before the transaction opens and cleared in finally, so a block that throws
    // leaves no user logged in.
    principalManager.setLoggedInUser(user)
    try { return tx(block) } finally { principalManager.setLoggedInUser(null) }
}

/**
 * Throws through !! when no user has the given login.
 */
fun Demo.user(login: String) = tx { XdUser.findByLogin(login)!! }

/** Limits who sees the changes of the demo's processor to a new group holding [login] only. */
fun Demo.onlyVisibleTo(login: String) = tx {
    // The group name carries the project short name, so each demo gets its own group. In these
    // tests, a user outside that group loses sight of the changes after this call.
    processor.visibleForGroups.add(XdUserGroup.new { name = "${project.shortName} $login only" }.also { it.users.add(XdUser.findByLogin(login)!!) })
}

/**
 * The commit reaches the issue only through the branch name feature/<readable id>, because its
 * message names no issue. The issue's first VCS change is returned.
 */
fun Demo.pullOne(issue: Int = 0, version: String = "c1"): XdVcsChange {
    val id = tx { issues[issue].idReadable }
    pull(commit(version, "john@example.com", "Fix", branch = "feature/$id"))
    return tx { issues[issue].vcsChanges.first() }
}

/**
 * The activity is read while the user is logged in, because the returned events depend on who
 * asks.
 */
fun activity(user: XdUser, issue: XdIssue): List<Event> = asUser(user) { EventProducerImpl.activity(issue) }

class ActivityTest {
    @AfterEach
    fun logout() = principalManager.setLoggedInUser(null)

    @Test
    fun `an attached commit shows in the issue's activity to those who may see it`() {
        val demo = Plugin.newDemo()
        val change = demo.pullOne()
        val john = demo.user("john")
        // single() fails the test unless john sees exactly one event for the issue.
        val event = activity(john, demo.issues[0]).single()
        assertTrue(event.getCategory() is VcsChangeCategory)
        asUser(john) {
            // The item is built inside asUser, so it is created in a transaction with john logged
            // in.
            val item = event.getCategory().createActivity(event) as VcsChangeActivityItem
            assertEquals(listOf(change.entity), item.getAdded().map { it.entity })
            assertEquals("john", event.getAuthor().login)
            assertNotNull(change.fetched)
        }
        // A freshly made user who belongs to no group sees no events. The login includes the short
        // name so that it stays unique across demos.
        val outsider = tx { XdUser.new { login = "outsider-${demo.project.shortName}" } }
        assertEquals(emptyList<Event>(), activity(outsider, demo.issues[0]))
    }

    @Test
    fun `detaching a commit shows as a state change made under the integration's marker`() {
        val demo = Plugin.newDemo()
        val change = demo.pullOne()
        val john = demo.user("john")
        asUser(john) {
            // The state is set and triggerWorkflow is then called, both in the same logged-in
            // transaction.
            change.state = XdVcsChange.DETACHED
            vcsChangesService.triggerWorkflow(change)
        }
        val event = activity(john, demo.issues[0]).single { it.getCategory() is VcsChangeStateCategory }
        @Suppress("UNCHECKED_CAST")
        val item = event.getCategory().createActivity(event) as SimpleValueActivityItem<Byte>
        // The item records the old value as removed and the new value as added: DEFAULT to
        // DETACHED.
        assertEquals(XdVcsChange.DEFAULT to XdVcsChange.DETACHED, item.removed to item.added)
        // The event carries the id of the build-server change marker as its marker.
        assertEquals(buildServerChangeEventMarker.id, event.marker)
    }

    @Test
    fun `a removed commit leaves an event for those who can see the changes of one of the project's processors`() {
        val demo = Plugin.newDemo()
        val change = demo.pullOne()
        val (john, mary) = demo.user("john") to demo.user("mary")
        asUser(john) { change.delete() }
        val removed = activity(john, demo.issues[0]).single()
        assertTrue(removed.getCategory() is VcsChangeCategory)
        // The deleted change is matched by its stored entityId in the removed links.
        assertEquals(listOf(change.entityId), removed.getRemovedLinks().map { it.id })
        // mary sees the removal event while the visibility is unrestricted, but after the
        // restriction to john's group she sees nothing.
        assertEquals(1, activity(mary, demo.issues[0]).size)
        assertEquals(emptyList<Event>(), activity(tx { XdUser.new { login = "outsider-r-${demo.project.shortName}" } }, demo.issues[0]))
        demo.onlyVisibleTo("john")
        assertEquals(emptyList<Event>(), activity(mary, demo.issues[0]))
    }

    @Test
    fun `a pull request's changes show to those who can see its processor's changes`() {
        val demo = Plugin.newDemo()
        val (john, mary) = demo.user("john") to demo.user("mary")
        val pr = tx {
            XdPullRequest.new {
                // The pull request is made directly, without pulling a commit, and is tied to the
                // demo's processor and first issue.
                id = "7"; title = "Fix login"; processor = demo.processor; issue = demo.issues[0]; user = john
                changes.add(XdPullRequestChange.new { author = john; state = XdPullRequestState.OPEN })
            }
        }
        val event = activity(mary, demo.issues[0]).single()
        assertTrue(event.getCategory() is PullRequestChangeCategory)
        asUser(mary) {
            assertEquals(pr.entity, (event.getCategory().createActivity(event) as PullRequestChangeActivityItem).pullRequest.entity)
            val change = pr.changes.first()
            // The pull request change was made without setting fetched, and the check expects
            // fetched to equal its date.
            assertEquals(change.date, change.fetched)
        }
        demo.onlyVisibleTo("john")
        assertEquals(emptyList<Event>(), activity(mary, demo.issues[0]))
        assertEquals(1, activity(john, demo.issues[0]).size)
    }

    @Test
    fun `an issue mentioned in a commit shows it in its activity`() {
        val demo = Plugin.newDemo()
        val change = demo.pullOne()
        // Adding the second issue as mentioned is the only step that gives that issue an event;
        // the event's added link is the change.
        tx { change.mentionedIssues.add(demo.issues[1]) }
        val event = activity(demo.user("mary"), demo.issues[1]).single()
        assertTrue(event.getCategory() is IssueMentionedInVcsChangesCategory)
        assertEquals(listOf(change.entity), event.getAddedLinks().toList())
    }

    @Test
    fun `the stored events of commits are rebuilt from the commits`() {
        val demo = Plugin.newDemo()
        val change = demo.pullOne()
        // The change's stored events are those that target its entity and have no member name.
        // This is a local function so it can be evaluated again after the rebuild.
        fun stored() = EventProducerImpl.events.filter { it.getTarget() == change.entity && it.getMemberName() == null }
        // The events are removed first, so the single event found afterwards can only have come
        // from recreateEvents.
        EventProducerImpl.events.removeAll(stored().toSet())
        EventProducerImpl.recreateEvents()
        val event = stored().single()
        tx {
            // The rebuilt event takes its timestamp from fetched, its author from the change's
            // user and its container from the issue.
            assertEquals(change.fetched, event.getTimestamp())
            assertEquals(change.user, event.getAuthor())
            assertEquals(demo.issues[0].entity, event.getContainer())
        }
    }
}
