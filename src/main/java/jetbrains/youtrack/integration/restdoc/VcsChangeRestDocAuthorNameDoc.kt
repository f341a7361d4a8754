/*
 * Returns the fixed description of the unresolved author's `name` property; the builder is unused.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocAuthorNameDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "The name of the VCS change author."
}
