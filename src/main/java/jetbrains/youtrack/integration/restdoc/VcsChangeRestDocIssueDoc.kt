/*
 * Returns the fixed description of the change's `issue` property; the builder is unused.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocIssueDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        return "The YouTrack issue the VCS change is linked to.";
    }
}
