/*
 * Returns the permission note as markup: a numbered list of two requirements, read access to the
 * issue and membership in a group from the visibility setting.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocGetAllPermissions : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "<p>Requires: </p><list type=\"decimal\"><li>Read access to the issue.</li><li>Group membership in one of the groups in the \"VCS changes visibility\" setting in the VCS integration settings.</li></list>"
}
