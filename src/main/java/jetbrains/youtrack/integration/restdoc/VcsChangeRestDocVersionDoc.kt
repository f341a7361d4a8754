/*
 * Supplies the fixed description of the version property of a VCS change: its commit hash.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocVersionDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        return "The commit hash of the VCS change.";
    }
}
