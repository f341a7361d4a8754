/*
 * Returns the id description as fixed text, ignoring the builder argument.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocIdDoc : (GapDocStringBuilder) -> Any by {
   "The database ID of the integration."
}
