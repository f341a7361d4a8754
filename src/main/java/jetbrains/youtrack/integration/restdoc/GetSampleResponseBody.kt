/*
 * Reads the sample response from one fixed JSON file in the container on every invocation, with
 * nothing cached.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

internal class GetSampleResponseBody(private val container: GapDocContainer) : () -> String {
    override fun invoke(): String {
        return container.readFile("get-issues-id-vcschanges-id-response.json")
    }
}
