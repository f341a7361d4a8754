/*
 * Fills a delete-endpoint sample exchange with just its URI, taken from VcsChangeDeleteSampleUri;
 * no bodies are set.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

object VcsChangeDeleteSample : (GapSampleCommunication) -> Unit {
    override fun invoke(sampleCommunication: GapSampleCommunication) {
        sampleCommunication.uri(VcsChangeDeleteSampleUri)
    }
}
