/*
 * Returns the relatedProjects description as fixed text; the builder argument goes unused.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocRelatedProjectsDoc : (GapDocStringBuilder) -> Any by {
    "The list of additional projects linked to the integration."
}
