/*
 * Returns the fixed description of the unresolved author's `id` property; the builder is unused.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocAuthorIdDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "The database ID of the VCS change author."
}
