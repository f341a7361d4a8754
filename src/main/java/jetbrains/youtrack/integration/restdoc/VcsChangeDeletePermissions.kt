/*
 * Returns fixed permission text for the VCS change delete endpoint, regardless of the builder
 * argument passed in.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeDeletePermissions : (GapDocStringBuilder) -> String {
    override fun invoke(permissions: GapDocStringBuilder): String {
        return "Requires Update Issue Private Fields permission."
    }
}
