/*
 * Returns the fixed description of `fetched`, the date the change was fetched into YouTrack.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocFetchedDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "The date when the VCS change was fetched from the repository to YouTrack."
}
