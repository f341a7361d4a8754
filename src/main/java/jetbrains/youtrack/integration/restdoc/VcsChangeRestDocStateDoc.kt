/*
 * Returns fixed markup that lists the numeric state codes of a VCS change, 0 to 3, and their
 * meanings. The builder argument is not used.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object VcsChangeRestDocStateDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(doc: GapDocStringBuilder): Any {
        // These codes are only text here; nothing in this function checks them against values the
        // state property holds.
        return "<p>The code of the state of the VCS change. Here is the list of available state codes:</p><list><li>0 = default</li><li>1 = attached manually</li><li>2 = detached</li><li>3 = legacy</li></list><p>The list of state codes may be extended in the future API versions.</p>";
    }
}
