package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

internal class VcsChangeRestDocClosure1x3x4(private val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(method: GapMethodDocRef) {

        method.doc(VcsChangeRestDocClosure1x3x4x1)
        method.permissions(VcsChangeRestDocClosure1x3x4x2)

        method.sample {
            uri(VcsChangeRestDocClosure1x3x4x3x1)
            responseBody {
                container.readFile("get-all-issue-vcschanges.json")
            }
        }
    }
}
