/*
 * Documents the GET method that lists changes: its description, its permissions, and a sample with
 * a fixed URI and a response body that the container reads from a JSON file.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

internal class VcsChangeRestDocGetAllMethod(private val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(method: GapMethodDocRef) {

        method.doc(VcsChangeRestDocGetAllDoc)
        method.permissions(VcsChangeRestDocGetAllPermissions)

        method.sample {
            uri(VcsChangeRestDocGetAllSampleUri)
            responseBody {
                container.readFile("get-all-issue-vcschanges.json")
            }
        }
    }
}
