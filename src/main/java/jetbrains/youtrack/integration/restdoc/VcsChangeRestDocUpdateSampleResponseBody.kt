/*
 * Supplies the sample response body of the update. It reads a named file through the documentation
 * container on every call rather than caching it.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

internal class VcsChangeRestDocUpdateSampleResponseBody(val container: GapDocContainer): ()-> String {

    override fun invoke(): String {
        return container.readFile("update-vcschange-response.json")
    }
}
