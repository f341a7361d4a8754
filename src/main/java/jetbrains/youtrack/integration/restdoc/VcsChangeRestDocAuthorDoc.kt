/*
 * Returns the fixed description text of the VCS change `author` property and ignores the builder.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocAuthorDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        return "The author of the VCS change.";
    }
}
