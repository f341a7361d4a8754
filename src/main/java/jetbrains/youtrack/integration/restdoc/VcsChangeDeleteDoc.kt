/*
 * Returns fixed description text for the VCS change delete endpoint, whatever builder it is
 * passed.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeDeleteDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String {
        return "Detach the specific VCS change from the specific issue."
    }
}
