/*
 * Fills the DELETE method's documentation: permissions, the `id` path segment with the given
 * description, the description text and a sample.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class VcsChangeRestDocDeleteMethod(private val changeIdDescription: String) : (GapMethodDocRef) -> Unit {
    override fun invoke(delete: GapMethodDocRef) {
        delete.permissions(VcsChangeDeletePermissions)
        delete.pathSegment("id", VcsChangeDeletePathId(changeIdDescription))
        delete.doc(VcsChangeDeleteDoc)
        delete.sample(VcsChangeDeleteSample)
    }
}
