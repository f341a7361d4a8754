package tests

import example.pluginBeans
import example.startPlugin
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.integration.event.buildServerChangeEventMarker
import jetbrains.youtrack.integration.event.buildServerTaxidermyEventMarker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the host loads the plugin's beans`() {
        startPlugin().use { context ->
            val beans = context.pluginBeans()
            for (name in listOf("vcsChangeCreated", "vcsChangeProcessed", "vcsChangeHasCommand", "findChangesForManAttach",
                    "buildServerChangeEventMarker", "buildServerTaxidermyEventMarker")) {
                assertTrue(name in beans, name)
            }
            assertTrue(context.getBean("vcsChangeCreated") is StatisticsProvider)
            assertEquals(2, buildServerChangeEventMarker.id)
            assertEquals(4, buildServerTaxidermyEventMarker.id)
        }
    }
}
