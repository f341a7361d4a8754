/*
 * Checks when DemoVcsService.executeProcessing runs its block, using one fresh demo project per
 * test so that enabling and disabling flags does not affect other tests. A block runs as the
 * integration's user. A second non-soft call made while a run is in progress is skipped, but a
 * soft call still runs. A disabled server or processor blocks every run. The system property
 * blocks only non-soft runs.
 */
package tests

import jetbrains.youtrack.core.security.principalManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProcessingTest {
    @Test
    fun `processing runs as the integration's user, for an enabled processor and server, once at a time`() {
        val demo = Plugin.newDemo()
        val service = Plugin.demoService
        // The author is resolved once, in its own transaction, and passed to every call below.
        val author = tx { demo.processor.correspondingSuperUser() }
        val runs = mutableListOf<String>()
        service.executeProcessing(demo.processor, author, false) {
            // No user is logged in on the test thread, so the expected login "demo-integration"
            // shows that the block runs as the processor's user.
            runs += "run as ${principalManager.currentUser?.login}"
            // This call is made while the outer non-soft run is still active, and the expected
            // list shows that its block never runs.
            service.executeProcessing(demo.processor, author, false) { runs += "second strong run" }
            service.executeProcessing(demo.processor, author, true) { runs += "soft run" }
        }
        assertEquals(listOf("run as demo-integration", "soft run"), runs)

        runs.clear()
        // Each flag change commits in its own transaction before the call, so executeProcessing
        // sees the committed value. Even the soft run below is blocked.
        tx { demo.server.enabled = false }
        service.executeProcessing(demo.processor, author, true) { runs += "disabled server" }
        // The server is enabled again here, so only the processor flag keeps the next run from
        // happening.
        tx { demo.server.enabled = true; demo.processor.enabled = false }
        service.executeProcessing(demo.processor, author, false) { runs += "disabled processor" }
        assertEquals(emptyList<String>(), runs)
    }

    @Test
    fun `a system property switches the integration off for strong runs only`() {
        val demo = Plugin.newDemo()
        val service = Plugin.demoService
        val author = tx { demo.processor.correspondingSuperUser() }
        val runs = mutableListOf<String>()
        // The property is JVM-wide, so the finally block clears it even if a call throws, and
        // later tests are not switched off.
        System.setProperty("jetbrains.youtrack.disableDemoIntegration", "true")
        try {
            service.executeProcessing(demo.processor, author, false) { runs += "strong" }
            service.executeProcessing(demo.processor, author, true) { runs += "soft" }
        } finally {
            System.clearProperty("jetbrains.youtrack.disableDemoIntegration")
        }
        assertEquals(listOf("soft"), runs)
    }
}
