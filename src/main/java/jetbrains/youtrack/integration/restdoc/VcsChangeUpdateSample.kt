package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

class VcsChangeUpdateSample(private val docContainer: GapDocContainer) : (GapSampleCommunication) -> Unit {
    override fun invoke(sampleCommunication: GapSampleCommunication) {
        sampleCommunication.uri(VcsChangeRestDocClosure1x3x6x5x1)
        sampleCommunication.requestBody(VcsChangeRestDocClosure1x3x6x5x2)
        sampleCommunication.responseBody(VcsChangeRestDocClosure1x3x6x5x3(docContainer))
    }
}
