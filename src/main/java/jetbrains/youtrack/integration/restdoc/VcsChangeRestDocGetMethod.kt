/*
 * Documents the GET method for one change: its permissions, the `id` path segment with the shared
 * description, a description, and a sample built from the container.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

internal class VcsChangeRestDocGetMethod(private val changeIdDescription: String,
                    private val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(get: GapMethodDocRef) {
        get.permissions(GetPermissionsDoc)
        get.pathSegment("id", GetChangeIdDescription(changeIdDescription))
        get.doc(GetDoc)
        get.sample(GetSample(container))
    }
}
