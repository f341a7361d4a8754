/*
 * Returns the entity-level description text; the delegated lambda never reads the builder passed
 * to it.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocEntityDoc : (GapDocStringBuilder) -> Any by {
   "The basic entity that represents a VCS or a build server integration configured for a project."
}
