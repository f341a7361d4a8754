/*
 * Returns the fixed description of the `date` property, the commit date; the builder is unused.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocDateDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "The date when the VCS change was committed to the repository."
}
