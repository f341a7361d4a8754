/*
 * Fills in the documentation of the update method of a VCS change on the method reference it is
 * given. It sets the permission note, the id path segment, the muteUpdateNotifications boolean
 * query parameter, the descriptive text and a sample. The id description and the container come
 * from the constructor. The container is handed on to the sample so that the sample can read its
 * files.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GQueryParamType
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class VcsChangeRestDocUpdateMethod(private val changeIdDescription: String,
                                   private val docContainer: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(update: GapMethodDocRef) {
        update.permissions(VcsChangeRestDocUpdatePermissions)
        // The id description is passed as a function object that returns the text given to this
        // class, not as a plain string.
        update.pathSegment("id", VcsChangeRestDocUpdatePathId(changeIdDescription))
        update.queryParameter("muteUpdateNotifications", GQueryParamType.BOOLEAN, VcsChangeRestDocMuteUpdateNotificationsParam)
        update.doc(VcsChangeRestDocUpdateDoc)
        // The container goes to the sample, which reads its response body from a file in the
        // container.
        update.sample(VcsChangeUpdateSample(docContainer))
    }
}
