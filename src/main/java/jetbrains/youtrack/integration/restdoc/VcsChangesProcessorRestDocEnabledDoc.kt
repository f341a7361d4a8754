/*
 * Returns the enabled description as fixed HTML; the lambda ignores its GapDocStringBuilder
 * argument.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocEnabledDoc : (GapDocStringBuilder) -> Any by {
   "<code>true</code> when the integration is enabled, <code>false</code> when disabled."
}
