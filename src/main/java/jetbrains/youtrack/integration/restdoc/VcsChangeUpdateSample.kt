/*
 * Fills an update-endpoint sample exchange with URI, request body and response body, each from its
 * own provider.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class VcsChangeUpdateSample(private val docContainer: GapDocContainer) : (GapSampleCommunication) -> Unit {
    override fun invoke(sampleCommunication: GapSampleCommunication) {
        sampleCommunication.uri(VcsChangeRestDocUpdateSampleUri)
        sampleCommunication.requestBody(VcsChangeRestDocUpdateSampleRequestBody)
        // Unlike the other two providers, the response body provider is built on each call from
        // the held document container.
        sampleCommunication.responseBody(VcsChangeRestDocUpdateSampleResponseBody(docContainer))
    }
}
