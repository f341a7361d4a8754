/*
 * Returns the fixed description of `files`, the number of files in the change, where -1 means
 * unknown.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocFilesDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "The number of files included into the VCS change. Equals -1 if the number of files is unknown."
}
