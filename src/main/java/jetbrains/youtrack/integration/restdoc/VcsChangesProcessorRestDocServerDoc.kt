/*
 * Returns the server description as fixed text, ignoring the builder argument.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocServerDoc : (GapDocStringBuilder) -> Any by {
   "The VCS or build server."
}
