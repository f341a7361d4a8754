/*
 * Supplies the fixed description of a change author who matches no user account. The builder is
 * ignored.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocUnresolvedUserDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "Represents a VCS change author who could not be associated with any YouTrack user account."
}
