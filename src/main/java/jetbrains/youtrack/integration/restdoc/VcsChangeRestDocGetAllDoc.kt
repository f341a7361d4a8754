/*
 * Returns the fixed description of the GET method that lists an issue's accessible VCS changes.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocGetAllDoc : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "Get all accessible VCS changes linked to the specific issue."
}
