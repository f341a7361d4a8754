/*
 * Returns the visibleForGroups description as fixed HTML; the lambda ignores its builder, so each
 * call yields the same string.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocVisibleForGroupsDoc : (GapDocStringBuilder) -> Any by {
    "The list of user groups that can view changes made by the integration in the issue activity stream. This list is set in the \"VCS changes visibility\" setting in the integration settings."
}
