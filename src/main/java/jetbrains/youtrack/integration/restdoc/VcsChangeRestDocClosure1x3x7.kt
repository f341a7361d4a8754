package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class VcsChangeRestDocClosure1x3x7(private val changeIdDescription: String) : (GapMethodDocRef) -> Unit {
    override fun invoke(delete: GapMethodDocRef) {
        delete.permissions(VcsChangeDeletePermissions)
        delete.pathSegment("id", VcsChangeDeletePathId(changeIdDescription))
        delete.doc(VcsChangeDeleteDoc)
        delete.sample(VcsChangeDeleteSample)
    }
}
