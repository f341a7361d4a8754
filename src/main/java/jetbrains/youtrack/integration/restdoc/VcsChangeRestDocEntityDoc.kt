/*
 * Writes the description of the `VcsChange` entity: one paragraph, then a "Related Resources"
 * chapter with a paragraph and a one-item list that links to the issue VCS changes page.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder
import jetbrains.youtrack.gaprest.doc.model.chapter
import jetbrains.youtrack.gaprest.doc.model.li
import jetbrains.youtrack.gaprest.doc.model.list
import jetbrains.youtrack.gaprest.doc.model.p

object VcsChangeRestDocEntityDoc : (GapDocStringBuilder) -> Unit {
    override fun invoke(doc: GapDocStringBuilder) {
        doc.p {
            "Represents a VCS change linked to an issue."
        }
        doc.chapter(title = "Related Resources") {
            p {
                "Below you can find the list of resources that let you work with this entity."
            }
            list {
                // The link names a page file whose name follows the resource path
                // `api/issues/{issueID}/vcsChanges` that `VcsChangeRestDocContent` registers.
                li {
                    """<a href="resource-api-issues-issueID-vcsChanges.xml">Issue VCS Changes</a>"""
                }
            }
        }
    }
}
