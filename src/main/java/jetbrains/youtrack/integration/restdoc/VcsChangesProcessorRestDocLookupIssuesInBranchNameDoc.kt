/*
 * Returns the branch-name lookup description as HTML; the lambda ignores its builder, so every
 * invocation yields the same string.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocLookupIssuesInBranchNameDoc : (GapDocStringBuilder) -> Any by {
    "<code>true</code> when the \"Issue ID lookup in VCS branch name\" feature is enabled, <code>false</code> when disabled."
}
