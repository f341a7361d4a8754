/*
 * Returns the fixed description of the change's `processors` property, the version control systems
 * that contain the change.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocProcessorsDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        return "The list of version control systems that contain the VCS change.";
    }
}
