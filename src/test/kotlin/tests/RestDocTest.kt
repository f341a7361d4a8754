/*
 * Starts the plugin, builds the REST documentation as text and checks its lines. For four
 * entities, the property lines that follow each "entity X: " header must list exactly the given
 * names in the given order. Specific property, resource, method, parameter, permission and sample
 * lines must also be present.
 */
package tests

import jetbrains.youtrack.gaprest.doc.RestDocumentation
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RestDocTest {
    @Test
    fun `the host builds the documentation of the plugin's entities and resource`() {
        Plugin.context
        val doc = RestDocumentation.build()
        val lines = doc.lines()
        // The check trims each line and matches only a prefix, so indentation and any text after
        // the prefix are ignored.
        fun has(prefix: String) = assertTrue(lines.any { it.trim().startsWith(prefix) }, prefix)
        val entities = mapOf(
            "ChangesProcessor" to "id server project relatedProjects enabled visibleForGroups addComments lookupIssuesInBranchName",
            "VcsServer" to "id url",
            "VcsChange" to "id date fetched files author processors text urls version issue state",
            "VcsUnresolvedUser" to "id name")
        for ((entity, properties) in entities) {
            // Entity headers are matched without trimming, so they have to start at column 0.
            val at = lines.indexOfFirst { it.startsWith("entity $entity: ") }
            assertTrue(at >= 0, entity)
            // Only the lines directly after the header that start with "  property " are taken.
            // The name is cut at ':' or a space, so "id (read-only): ..." yields "id".
            val documented = lines.drop(at + 1).takeWhile { it.startsWith("  property ") }.map { it.removePrefix("  property ").substringBefore(':').substringBefore(' ') }
            // This compares lists, so a missing, extra or reordered property fails the test.
            assertTrue(documented == properties.split(' '), "$entity: $documented")
        }
        has("property id (read-only): The database ID of the VCS change.")
        has("property version: The commit hash")
        has("resource api/issues/{issueID}/vcsChanges (Issue VCS Changes): ")
        val changes = "api/issues/{issueID}/vcsChanges"
        for (method in listOf("GET $changes/{id}: Read", "GET $changes: Get all", "POST $changes: <p>Link", "POST $changes/{id}: Update", "DELETE $changes/{id}: Detach")) has(method)
        has("path segment id: The database ID of the VCS change.")
        has("query parameter muteUpdateNotifications (BOOLEAN): Set this parameter")
        has("permissions: Requires Update Issue Private Fields permission.")
        // each sample body is read from its file beside the container
        has("response: {\"id\":\"127-26\"")
        // A response that starts with "[{" is the array sample for getting all changes.
        has("response: [{")
        has("request: {\"version\":\"9b03e5d\",\"state\":1}")
        has("response: {\"id\":\"127-27\",\"date\"")
        has("request: {\"state\": 2}")
    }
}
