/*
 * Returns the same one-sentence summary for reading a VCS change by ID, whatever builder is
 * passed.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object GetDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "Read a VCS change with a specific ID."
}
