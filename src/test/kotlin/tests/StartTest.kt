/*
 * Checks the started plugin. Its context holds the named plugin beans, vcsChangeCreated is a
 * StatisticsProvider, the two event markers have ids 2 and 4, and each listed persistent type is
 * registered in XdModel, with "VcsChange" mapped to XdVcsChange.
 */
package tests

import example.pluginBeans
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.integration.event.buildServerChangeEventMarker
import jetbrains.youtrack.integration.event.buildServerTaxidermyEventMarker
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.XdModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the host loads the plugin's beans and entity types`() {
        val beans = Plugin.context.pluginBeans()
        for (name in listOf("vcsChangeCreated", "vcsChangeProcessed", "vcsChangeHasCommand", "findChangesForManAttach",
                "buildServerChangeEventMarker", "buildServerTaxidermyEventMarker", "vcsServiceRegistry", "vcsChangesService",
                "vcsUserResolutionService", "vcsCommonService", "progressStateHolder", "vcsJobProcessor", "vcsWorkflowSupport")) {
            // The name is passed as the message, so a failure shows which bean is missing.
            assertTrue(name in beans, name)
        }
        assertTrue(Plugin.context.getBean("vcsChangeCreated") is StatisticsProvider)
        assertEquals(2, buildServerChangeEventMarker.id)
        assertEquals(4, buildServerTaxidermyEventMarker.id)
        for (type in listOf("VcsChange", "PullRequest", "PullRequestChange", "ChangesProcessor", "VcsServer", "NoUserReason", "PullRequestState")) {
            // The type name is passed as the message, so a failure shows which entity type XdModel
            // lacks.
            assertNotNull(XdModel[type], type)
        }
        assertEquals(XdVcsChange, XdModel["VcsChange"]!!.entityType)
    }
}
