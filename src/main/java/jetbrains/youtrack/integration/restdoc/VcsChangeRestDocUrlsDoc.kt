/*
 * Describes the urls property of a VCS change. Its links are documented as being in the same order
 * as the processors attribute.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocUrlsDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        return "The list of links to the VCS change in the corresponding version control systems. The order is the same as in the <code>processors</code> attribute.";
    }
}
