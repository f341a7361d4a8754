/*
 * Subclasses GapDocContainer, passing VcsChangeRestDocContent as its only constructor argument and
 * adding no members.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

public class VcsChangeRestDoc : GapDocContainer(VcsChangeRestDocContent) {
}
