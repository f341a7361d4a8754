/*
 * Returns the project description as fixed text, ignoring the builder argument.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocProjectDoc : (GapDocStringBuilder) -> Any by {
   "The primary project in which the integration is active."
}
