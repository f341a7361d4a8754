/*
 * Fills a sample call with the URI from GetSampleUri and a response body taken from a JSON file
 * through the container.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

internal class GetSample(private val container: GapDocContainer) : (GapSampleCommunication) -> Unit {
    override fun invoke(sample: GapSampleCommunication) {
        sample.uri(GetSampleUri)
        // This hands over a supplier, so the file is read only when it is invoked, not here.
        sample.responseBody(GetSampleResponseBody(container))
    }
}
