/*
 * Returns the fixed description of the change `id`, the same text as the id description in
 * `VcsChangeRestDocContent`.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocIdDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        return "The database ID of the VCS change.";
    }
}
