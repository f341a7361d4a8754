/*
 * Registers REST documentation for VcsChangeActivityItem with a GapDocContainer. Invoking the
 * object declares the entity, attaches a description to it and to each of its four properties, and
 * flags three of them as read-only.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.integration.gap.vcs.VcsChangeActivityItem

/**
 * Because it implements the function type (GapDocContainer) -> Unit, this single instance can be
 * passed wherever such a callback is expected.
 */
object VcsChangeActivityRestDocContent : (GapDocContainer) -> Unit {
    override fun invoke(container: GapDocContainer) {
        container.entity<VcsChangeActivityItem> {
            doc { """Represents an update in the list of VCS changes of an issue.""" }

            // Unlike removed, added and author, id gets no readOnly flag here.
            property(VcsChangeActivityItem::id) {
                doc { """The ID of the update in the list of VCS changes of an issue.""" }
            }

            property(VcsChangeActivityItem::removed) {
                doc { """List of removed VCS changes.""" }
                readOnly { true }
            }

            property(VcsChangeActivityItem::added) {
                doc { """List of added VCS changes.""" }
                readOnly { true }
            }

            property(VcsChangeActivityItem::author) {
                doc {
                    """
                Author of the VCS change. If, at the moment of fetching the VCS change, YouTrack fails to find a user
                that matches its author, then the activity author is set to the <code>VcsUnresolvedUser</code>.
                """
                }
                readOnly { true }
            }
        }
    }
}
