/*
 * Supplies the fixed permission note for updating a VCS change. The builder is not used.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocUpdatePermissions: (GapDocStringBuilder)-> String {

    override fun invoke(builder: GapDocStringBuilder): String {
        return "Requires Update Issue Private Fields permission."
    }
}
