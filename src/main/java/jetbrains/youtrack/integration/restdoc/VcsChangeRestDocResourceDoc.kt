/*
 * Supplies the description text of the issue VCS changes resource. It ignores the builder and
 * returns one fixed sentence.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocResourceDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any {
        return "This resource lets you work with the VCS changes linked to an issue."
    }
}
