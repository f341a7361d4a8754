package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GQueryParamType
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class VcsChangeRestDocClosure1x3x6(private val changeIdDescription: String,
                                   private val docContainer: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(update: GapMethodDocRef) {
        update.permissions(VcsChangeRestDocClosure1x3x6x1)
        update.pathSegment("id", VcsChangeRestDocClosure1x3x6x2(changeIdDescription))
        update.queryParameter("muteUpdateNotifications", GQueryParamType.BOOLEAN, VcsChangeRestDocClosure1x3x6x3)
        update.doc(VcsChangeRestDocClosure1x3x6x4)
        update.sample(VcsChangeUpdateSample(docContainer))
    }
}
