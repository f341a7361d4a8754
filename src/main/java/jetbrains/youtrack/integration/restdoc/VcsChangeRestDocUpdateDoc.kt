/*
 * Supplies the fixed description of the update method for a VCS change. It states that only the
 * state can be changed.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocUpdateDoc: (GapDocStringBuilder)-> String {

    override fun invoke(builder: GapDocStringBuilder): String {
        return "Update an existing VCS change in the specific issue. You can only update the state of the change."
    }
}
